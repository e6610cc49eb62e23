// Stand-in for the speech server behind wsUrl, which is not rebuilt: a WebSocket server on localhost
// (okhttp's mockwebserver) that takes 16 kHz mono 16-bit PCM as binary frames and answers each with a
// text computed from the audio, the count of bytes received so far. Built with the test sources only.
package speechserver

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class SpeechServer : Closeable {
    private val server = MockWebServer()

    @Volatile var bytesReceived = 0L
        private set
    @Volatile var closeCode: Int? = null
        private set
    val texts: MutableList<String> = CopyOnWriteArrayList()
    val connections get() = server.requestCount

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            bytesReceived += bytes.size
            val text = "received $bytesReceived bytes of audio"
            texts.add(text)
            webSocket.send(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCode = code
            webSocket.close(1000, "bye")
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    val wsUrl: String get() = "ws://${server.hostName}:${server.port}/audio-stream"

    override fun close() = server.shutdown()
}
