// The uni-app host's part and no more, played under Robolectric: it hands the runtime an activity, calls
// startFloatingByJs with the data of a JSON file, lets Android launch what the plug-in starts, plays the
// prompter page's calls on the bridge, streaming included, and prints what comes back. See the README for its properties.
package example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import speechserver.SpeechServer
import uts.sdk.modules.customizeUtsapi.FloatingWindowService
import uts.sdk.modules.customizeUtsapi.await
import uts.sdk.modules.customizeUtsapi.bridge
import uts.sdk.modules.customizeUtsapi.hostActivity
import uts.sdk.modules.customizeUtsapi.idle
import uts.sdk.modules.customizeUtsapi.startFloating

@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Copies parsed JSON into a UTSJSONObject in org.json's key order, converting nested objects
     * too; arrays go in as they are.
     */
    private fun uts(json: JSONObject): UTSJSONObject = UTSJSONObject().also { obj ->
        json.keys().forEach { key -> obj[key] = json.get(key).let { if (it is JSONObject) uts(it) else it } }
    }

    @Test
    fun run() {
        // The path comes from the system property example.data, else example/data.json under the
        // working directory.
        val data = uts(JSONObject(File(System.getProperty("example.data", "example/data.json")).readText()))
        // It also registers this activity with UTSAndroid, which the plug-in launches from.
        val host = hostActivity()
        // Android creates MainActivity from the intent the host activity started; it asks for a file or the overlay
        val main = startFloating(host, data, object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = println("callback: ${args.single()}")
        })
        // This is the request MainActivity made: the document chooser when baseUrl is "local",
        // otherwise the overlay settings screen, since the overlay permission starts out not held.
        val asked = shadowOf(main).nextStartedActivityForResult
        // On this path the chosen URI reaches the callback as a string and no window opens.
        if (data["baseUrl"] == "local") {
            val file = Uri.parse(System.getProperty("example.file", "content://documents/script.txt"))
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
            return
        }
        // Only the permission decides; FloatingWindowTest shows that even RESULT_CANCELED starts
        // the service once the permission is held.
        ShadowSettings.setCanDrawOverlays(true) // the user grants the overlay permission on the settings screen
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(FloatingWindowService::class.java, shadowOf(host.application).nextStartedService)
            .create().startCommand(0, 1).get()
        idle()

        val page = shadowOf(service.webView)
        println("loaded: ${page.lastLoadedUrl}")
        val bridge = service.bridge
        // The argument names the page function; the script runs on the main looper, hence the idle
        // before reading it.
        bridge.getInitData("onInitData")
        idle()
        println("to page: ${page.lastEvaluatedJavascript}")
        // A plain name, not JSON, makes this report the window's geometry instead of moving the
        // window.
        bridge.updatWindowPosition("onAppData")
        idle()
        println("to page: ${page.lastEvaluatedJavascript}")

        // the page streams the microphone to the speech server; the user has granted RECORD_AUDIO
        shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SpeechServer().use { server ->
            bridge.initAudioStreamer(server.wsUrl)
            bridge.startStreaming()
            // Replies come on another thread; await idles the main looper until the page gets an
            // onAppData message, for about five seconds at most.
            await { page.lastEvaluatedJavascript.startsWith("javascript:onAppData({msg:") }
            println("to page: ${page.lastEvaluatedJavascript}")
            bridge.stopStreaming()
        }
        // Hands the prompter setting and the flag "close" to the callback and stops the service.
        bridge.colseWindow("close")
    }
}
