/*
 * Runs the plug-in's microphone streaming against a local SpeechServer, both through the host's
 * ...ByJs functions and through the page bridge; init with the server URL always comes before
 * start. JUnit builds a fresh instance for each test, so each test has its own server and results,
 * and stop() ends any stream before shutting that server down.
 */
package uts.sdk.modules.customizeUtsapi

import android.Manifest
import android.content.pm.PackageManager
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import speechserver.SpeechServer

@RunWith(RobolectricTestRunner::class)
class AudioStreamingTest {
    private val server = SpeechServer()
    private val results = Results()

    @After
    fun stop() {
        stopStreamingByJs()
        server.close()
    }

    @Test
    fun theHostGetsTheServerTextsForTheAudioItStreams() {
        // Holding RECORD_AUDIO up front lets start stream without a permission request.
        shadowOf(hostActivity().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        initAudioStreamerByJs(server.wsUrl)
        startStreamingByJs(results)
        await { results.values.isNotEmpty() }
        assertTrue(server.bytesReceived > 0)
        assertEquals(server.texts.first(), results.values.first())
        stopStreamingByJs()
        await { server.closeCode != null }
        // 1000 is the code from the client's close frame, the normal closure.
        assertEquals(1000, server.closeCode)
    }

    @Test
    fun aConnectionThatFailsIsReportedToTheCallback() {
        shadowOf(hostActivity().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val url = server.wsUrl
        // Shutting the server down first leaves a URL that nothing listens on, so only the failure
        // message reaches the callback.
        server.close()
        initAudioStreamerByJs(url)
        startStreamingByJs(results)
        await { results.values.isNotEmpty() }
        assertEquals(listOf("传输失败"), results.values)
    }

    @Test
    fun withoutRecordAudioItAsksAndStreamsOnlyWhenGranted() {
        val host = hostActivity()
        initAudioStreamerByJs(server.wsUrl)
        startStreamingByJs(results)
        val asked = shadowOf(host).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // Forwards a denial the way the host's onRequestPermissionsResult would.
        UTSAndroid.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Gives a wrongly started stream time to connect; connections counts every request, so 0
        // means no connection was tried.
        Thread.sleep(300)
        assertEquals(0, server.connections)

        startStreamingByJs(results)
        val again = shadowOf(host).lastRequestedPermission
        UTSAndroid.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        await { results.values.isNotEmpty() }
    }

    @Test
    fun thePageGetsTheServerTextsAsOnAppData() {
        val service = openWindow().get()
        shadowOf(service.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        service.bridge.initAudioStreamer(server.wsUrl)
        service.bridge.startStreaming()
        val page = shadowOf(service.webView)
        await { page.lastEvaluatedJavascript?.startsWith("javascript:onAppData({msg:") == true }
        // Texts are quoted as JSON string literals; any() allows later replies to have overtaken
        // the first.
        assertTrue(server.texts.any { page.lastEvaluatedJavascript == "javascript:onAppData({msg:${JSONObject.quote(it)}})" })
        service.bridge.stopStreaming()
    }
}
