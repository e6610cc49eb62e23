/*
 * Returns true when ActivityManager lists a running service whose class name equals the given
 * class. MainActivity uses it to avoid restarting FloatingWindowService.
 */
package uts.sdk.modules.customizeUtsapi

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
