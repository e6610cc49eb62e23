// Stand-in for the uni-app runtime's Android bridge (io.dcloud.uts.UTSAndroid): the host hands it the
// current activity and passes on the answers to permission requests, which go through Android itself.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var nextRequestCode = 1
    private val pendingRequests = HashMap<Int, Pair<(Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()

    /** The host's part: the activity that the uni-app pages run in. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, rights: UTSArray<String>) -> Unit,
        fail: (noRight: Boolean, noRights: UTSArray<String>) -> Unit,
    ) {
        val requestCode = nextRequestCode++
        pendingRequests[requestCode] = success to fail
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** The host's part: its activity's onRequestPermissionsResult hands Android's answer on here. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val (success, fail) = pendingRequests.remove(requestCode) ?: return
        val granted = utsArrayOf<String>()
        val denied = utsArrayOf<String>()
        permissions.forEachIndexed { i, permission ->
            (if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted else denied).add(permission)
        }
        if (granted.isNotEmpty()) success(denied.isEmpty(), granted)
        if (denied.isNotEmpty()) fail(granted.isEmpty(), denied)
    }
}
