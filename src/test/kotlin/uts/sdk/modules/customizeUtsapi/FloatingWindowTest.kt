/*
 * Drives MainActivity and FloatingWindowService through Robolectric as Android and the host would,
 * from startFloating, through the overlay or file request, to the service that shows the page.
 * Most tests start from openWindow, then call the bridge or touch the drag button. They idle the
 * main looper and read back the window's layout params and the WebView's last script.
 */
package uts.sdk.modules.customizeUtsapi

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

// Robolectric's screen: 320 x 470 px at density 1, with a 24 px status bar; the full window is 320 x 188.
@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    private val results = Results()

    private val FloatingWindowService.geometry get() = window.let { listOf(it.x, it.y, it.width, it.height) }

    /**
     * True between the service's addView and removeView of the WebView's parent, as Robolectric's
     * window manager tracks them.
     */
    private val FloatingWindowService.shown
        get() = (webView.parent as View) in Shadow.extract<ShadowWindowManagerImpl>(getSystemService(WindowManager::class.java)).views

    private fun View.touch(action: Int, x: Float, y: Float) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * A drag ends with the finger on the moved point, while a tap's down and up fall on one point.
     */
    private fun View.drag(dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
        touch(MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
    }

    @Test
    fun localOpensTheFileChooserAndHandsTheChosenUriToTheCallback() {
        val host = hostActivity()
        val cancelled = startFloating(host, pageData("local"), results)
        val request = shadowOf(cancelled).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val pick = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A made-up PDF provider; one match shows that the pick intent's action, type and
        // categories fit its filter.
        val pdfPicker = ComponentName("com.example.docs", "com.example.docs.Picker")
        shadowOf(host.packageManager).addActivityIfNotPresent(pdfPicker)
        shadowOf(host.packageManager).addIntentFilterForActivity(pdfPicker, IntentFilter(Intent.ACTION_GET_CONTENT, "application/pdf")
            .apply { addCategory(Intent.CATEGORY_OPENABLE); addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(1, host.packageManager.queryIntentActivities(pick, 0).size)
        assertTrue("application/pdf" in pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
        // Cancelling the chooser leaves the callback uncalled.
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(results.values.isEmpty())

        val chosen = startFloating(host, pageData("local"), results)
        val uri = Uri.parse("content://documents/script.txt")
        shadowOf(chosen).receiveResult(shadowOf(chosen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri.toString()), results.values)
    }

    @Test
    fun withOverlayPermissionTheServiceShowsThePageAndTheDragButton() {
        val service = openWindow().get()
        assertEquals("$PAGE_URL/index.html#prompter", shadowOf(service.webView).lastLoadedUrl)
        assertTrue(service.shown)
        assertEquals(listOf(0, 0, 320, 188), service.geometry)
    }

    @Test
    fun withoutOverlayPermissionTheSettingsScreenOpensAndOnlyAGrantStartsTheService() {
        val host = hostActivity()
        val denied = startFloating(host, pageData(PAGE_URL, isBack = true), results)
        val request = shadowOf(denied).nextStartedActivityForResult
        // The overlay settings screen is asked for with request code 1.
        assertEquals(listOf<Any>(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1), listOf(request.intent.action, request.requestCode))
        shadowOf(denied).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(host.application).nextStartedService)

        val granted = startFloating(host, pageData(PAGE_URL, isBack = true), results)
        ShadowSettings.setCanDrawOverlays(true)
        // Even RESULT_CANCELED starts the service once the permission is held; isBack = true then
        // sends the host task back.
        shadowOf(granted).receiveResult(shadowOf(granted).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(FloatingWindowService::class.java.name, shadowOf(host.application).nextStartedService.component!!.className)
        assertTrue(shadowOf(granted).isTaskMovedToBack)
    }

    @Test
    fun aStartWithoutAnIntentShowsTheWindowAndAsksForNoRestartOnceItsProcessDies() {
        startFloating(hostActivity(), pageData(PAGE_URL), results)
        // Created with no intent, after startFloating has run once; the service must still show
        // the window.
        val service = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(service.shown)
    }

    @Test
    fun getInitDataHandsThePageItsDataAsAValidScript() {
        val service = openWindow().get()
        service.bridge.getInitData("onInit")
        idle()
        // lines is escaped as a JSON string, keeping the quotes and the newline inside one
        // literal; prompterSetting goes in as a JSON object.
        assertEquals(
            "javascript:onInit({lines:\"He said \\\"go\\\"\\nthen stop\",fcId:\"fc-1\",prompterSetting:{\"speed\":3}})",
            shadowOf(service.webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun theWindowDragsInsideTheScreenGoesMiniSnapsAndRestoresOnATap() {
        val service = openWindow().get()
        val button = (service.webView.parent as ViewGroup).getChildAt(1)
        // The window is clamped to the screen: x = 320 - 320 = 0 and y = 258, since 258 + 188 =
        // 446, the 470 px screen less its 24 px status bar.
        button.drag(1000f, 1000f)
        assertEquals(listOf(0, 258, 320, 188), service.geometry)

        service.bridge.updatePosition("""{"left":10,"top":20,"width":40,"height":30,"isMini":true}""")
        idle()
        val place = button.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 40, 30), listOf(place.leftMargin, place.topMargin, place.width, place.height))
        // Going mini shrinks the window to 60 x 50 at x 260, with its right side on the 320 px
        // edge.
        assertEquals(listOf(260, 235, 60, 50), service.geometry)
        button.drag(-200f, 0f)
        // Moving 200 px left from x 260 would give 60; the window snaps to the left edge instead
        // and keeps its y.
        assertEquals(listOf(0, 235, 60, 50), service.geometry)

        button.touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        button.touch(MotionEvent.ACTION_UP, 5f, 5f)
        idle()
        // A tap restores the full window where it was before going mini and tells the page toMax.
        assertEquals(listOf(0, 258, 320, 188), service.geometry)
        assertEquals("javascript:onAppData({toMax:true})", shadowOf(service.webView).lastEvaluatedJavascript)
        button.drag(1000f, 1000f)
        assertEquals(listOf(0, 258, 320, 188), service.geometry)
    }

    @Test
    fun updatWindowPositionReportsTheWindowOrMovesIt() {
        val service = openWindow().get()
        service.bridge.updatWindowPosition("onAppData")
        idle()
        // A plain function name gets the window's geometry and density reported as a script.
        assertEquals("javascript:onAppData({windowInfo:{x:0,y:0,width:320,height:188,density:1.0}})", shadowOf(service.webView).lastEvaluatedJavascript)
        // After the report the window's height is the 470 px screen's, though 188 was reported.
        assertEquals(470, service.window.height)

        service.bridge.updatWindowPosition("""{"x":5,"y":6,"width":100,"height":80}""")
        idle()
        assertEquals(listOf(5, 6, 100, 80), service.geometry)
    }

    @Test
    fun colseWindowHandsTheSettingAndFlagToTheHostAndRemovesTheWindow() {
        val controller = openWindow(results)
        val service = controller.get()
        service.bridge.getInitData("onInit")
        // prompterSetting arrives as a JSON string and leaves colseWindow as a parsed object.
        service.bridge.updatWindowPosition("""{"x":0,"y":0,"width":320,"height":188,"prompterSetting":"{\"speed\":5}"}""")
        service.bridge.colseWindow("done")
        assertEquals(listOf("""{"prompterSetting":{"speed":5},"flag":"done"}"""), results.values)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // destroy() runs onDestroy before the shown check, as Android would after stopSelf.
        controller.destroy()
        assertFalse(service.shown)
    }

    @Test
    fun anOrientationChangeResizesTheWindow() {
        val service = openWindow().get()
        // The service learns of the new landscape screen only through the onConfigurationChanged
        // call that the test makes.
        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(service.resources.configuration)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.resources.configuration.orientation)
        assertEquals(listOf(0, 0, 470, 240), service.geometry)

        service.bridge.updatePosition("""{"left":10,"top":20,"width":40,"height":30,"isMini":true}""")
        idle()
        RuntimeEnvironment.setQualifiers("+port")
        service.onConfigurationChanged(service.resources.configuration)
        // Turning to portrait while mini restores the full window, here at y 160, and tells the
        // page toMax, as a tap would.
        assertEquals(listOf(0, 160, 320, 188), service.geometry)
        assertEquals("javascript:onAppData({toMax:true})", shadowOf(service.webView).lastEvaluatedJavascript)
        val button = (service.webView.parent as ViewGroup).getChildAt(1)
        button.touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        button.touch(MotionEvent.ACTION_UP, 5f, 5f)
        // A tap on the full window changes nothing.
        assertEquals(listOf(0, 160, 320, 188), service.geometry)
    }
}
