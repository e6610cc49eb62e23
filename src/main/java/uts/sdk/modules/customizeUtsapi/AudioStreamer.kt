/*
 * Captures microphone PCM through AudioRecord and hands each chunk to an AudioDataListener. The
 * same listener also receives the server's text from an OkHttp WebSocket. startStreaming builds
 * the recorder first and then opens the socket. Only the socket's onOpen sets isRecording and
 * starts the capture thread, so no audio is read before the connection is up. The capture thread
 * and the socket callbacks share isRecording, and stopStreaming clears it to end the read loop. A
 * failure is reported through onDataAvailable with an empty array and size 0.
 */
package uts.sdk.modules.customizeUtsapi

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.console
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * 音频采集与WebSocket流式传输工具类
 */

class AudioStreamer(
    private val wsUrl: String,          // WebSocket地址，如 ws://host.example/audio-stream
    private val sampleRate: Int = 16000, // 采样率（Hz）
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO, // 单声道
    private val audioFormat:Int = AudioFormat.ENCODING_PCM_16BIT, // 16位PCM
) {

    /**
     * Public so the listener can send over this same socket; only this class assigns it.
     */
    public var webSocket: WebSocket? = null
        private set
    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because it is written on OkHttp's callback thread and by stopStreaming, and read by
     * the capture thread's loop.
     */
    @Volatile private var isRecording = false
    /**
     * Twice the platform minimum; it sizes both the recorder's internal buffer and the array each
     * read fills.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // 禁用超时以保持长连接
        .build()

    // 回调接口：音频数据与服务端消息
    interface AudioDataListener {
        fun onDataAvailable (data: ByteArray, size: Int) // 音频数据回调
        fun onMessageAvailable (msg: String)
    }

    /**
     * 开始录制并流式传输音频
     */
    @SuppressLint("MissingPermission") // 已在上层动态申请
    fun startStreaming(listener: AudioDataListener) {
        // While capture is running, further calls are ignored.
        if (isRecording) return

        // 1. 初始化AudioRecord
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )
        // 检查AudioRecord状态
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            // 根据audioFormat替换为对应字符串
            val formatDesc = when (record.audioFormat) {
                AudioFormat.ENCODING_PCM_16BIT -> "16bit格式不支持"
                AudioFormat.ENCODING_PCM_8BIT -> "8bit格式不支持"
                AudioFormat.ENCODING_PCM_FLOAT -> "FLOAT格式不支持"
                else -> "未知格式错误"
            }
            // The failed recorder is released before throwing, and audioRecord keeps its previous
            // value.
            record.release()
            // 主动抛出异常，由调用方捕获
            throw RuntimeException("音频初始化失败: $formatDesc")
        }
        audioRecord = record

        // 2. 建立WebSocket连接
        val request = Request.Builder().url(wsUrl).build()

        // OkHttp runs these callbacks on its own background thread, so the listener is called off
        // the caller's thread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // WebSocket连接成功后，启动录音线程
                isRecording = true
                startAudioThread(listener)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // 接收消息
                listener.onMessageAvailable(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // 接收消息（二进制格式）
                // bytes.toByteArray()可转为字节数组处理
                console.log("--二进制消息");
            }

            // Answers the server's close with normal-closure code 1000, then stops capture.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                stopStreaming()
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?
            ) {
                // Capture stops before the failure is signalled with size 0; AudioStreamerManager
                // treats size 0 as a transmission failure.
                stopStreaming()
                listener.onDataAvailable(byteArrayOf(), 0) // 传输失败
            }
        })
    }

    /**
     * 停止录制并关闭连接
     */
    fun stopStreaming() {
        isRecording = false
        webSocket?.close(1000, "正常关闭")
        audioRecord?.release()
    }

    /**
     * 音频采集与发送线程
     */
    private fun startAudioThread(listener: AudioDataListener) {
        Thread {
            audioRecord?.startRecording()
            val buffer = ByteArray(bufferSize)
            // 记录上次发送时间的变量，初始为线程启动时间
            var lastSendTime = System.currentTimeMillis()
            // A read that finishes less than 40 ms after the last delivered chunk is dropped. For
            // example, if a chunk is delivered at t=1000, a read at t=1030 is discarded, and a
            // read at t=1045 is delivered and becomes the new mark.
            val targetInterval = 40 // 目标间隔（毫秒）

            while (isRecording) {
                // A null recorder counts as 0 bytes, and a negative error code from read also
                // fails the check below, so neither is delivered.
                val readSize = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                if (readSize > 0) {
                    val currentTime = System.currentTimeMillis()
                    // 计算距离上次发送的时间差，只有超过等于目标间隔才发送
                    if (currentTime - lastSendTime >= targetInterval) {
                        // The same buffer is passed on every call and overwritten by the next
                        // read, so a listener must copy the bytes before keeping them.
                        listener.onDataAvailable(buffer, readSize)
                        // 更新上次发送时间
                        lastSendTime = currentTime
                    }
                }
            }
        }.start()
    }
}
