/*
 * Plays the uni-app host and Android for the tests: it registers a host activity with UTSAndroid,
 * calls the plug-in's ...ByJs entry points, replays what they start and runs the main looper.
 * hostActivity or openWindow comes first, since the plug-in launches from the registered activity.
 */
package uts.sdk.modules.customizeUtsapi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** The uni-app host's side of the tests: its activity, its callbacks and Android's launches. */
class Results : UTSCallback() {
    /**
     * A copy-on-write list, so a test can read it while callbacks from other threads add to it.
     */
    val values: MutableList<Any?> = CopyOnWriteArrayList()

    override fun invoke(vararg args: Any?): Any? = values.add(args.single())
}

fun hostActivity(): Activity =
    Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.setUniActivity(it) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Each of up to 100 rounds runs the main looper's posted work before checking; with 50 ms sleeps
 * it gives up after about five seconds.
 */
fun await(done: () -> Boolean) {
    repeat(100) {
        idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

const val PAGE_URL = "http://localhost:8080"

fun pageData(baseUrl: String, isBack: Boolean = false) = UTSJSONObject().apply {
    this["baseUrl"] = baseUrl
    this["isBack"] = isBack
    this["lines"] = "He said \"go\"\nthen stop"
    this["fcId"] = "fc-1"
    this["prompterSetting"] = UTSJSONObject().apply { this["speed"] = 3 }
}

/** startFloatingByJs as the host calls it, then the MainActivity that Android creates from its intent. */
fun startFloating(host: Activity, data: UTSJSONObject, results: UTSCallback): MainActivity {
    startFloatingByJs(data, results)
    // Takes the intent the plug-in started, so a later call sees only the next one.
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
}

/** The floating window opened with overlay permission held, as Android starts the service. */
fun openWindow(results: Results = Results()): ServiceController<FloatingWindowService> {
    // Set first, so MainActivity starts the service instead of opening settings.
    ShadowSettings.setCanDrawOverlays(true)
    val host = hostActivity()
    startFloating(host, pageData(PAGE_URL), results)
    val controller = Robolectric.buildService(FloatingWindowService::class.java, shadowOf(host.application).nextStartedService)
    controller.create().startCommand(0, 1)
    idle()
    return controller
}

/**
 * The WebView's parent is the view added to the WindowManager, so its params are the window's.
 */
val FloatingWindowService.window get() = (webView.parent as View).layoutParams as WindowManager.LayoutParams

val FloatingWindowService.bridge
    get() = shadowOf(webView).getJavascriptInterface("AndroidMessageBridge") as FloatingWindowService.messageBridge
