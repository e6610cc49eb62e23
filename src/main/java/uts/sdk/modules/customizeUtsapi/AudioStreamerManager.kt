/*
 * Keeps one process-wide AudioStreamer and adapts its listener to a single String callback.
 * Captured audio is sent back over the streamer's own WebSocket. initAudioStreamer must run before
 * doStartStreaming, because audioStreamer is lateinit and is unset until then. startStreaming
 * first makes sure RECORD_AUDIO is granted and asks for it when it is missing. Server text and the
 * failure message both reach the caller through the same callback.
 */
package uts.sdk.modules.customizeUtsapi

import android.Manifest
import android.media.AudioFormat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf

object AudioStreamerManager{

    /**
     * Lets stopStreaming be called before init without touching the uninitialized audioStreamer.
     */
    private var isInit:Boolean = false;

    private lateinit var audioStreamer:AudioStreamer;


    public fun initAudioStreamer(wsUrl:String) {
        // Each call replaces the streamer held before.
        audioStreamer = AudioStreamer(
            wsUrl = wsUrl,          // WebSocket地址，如 ws://host.example/audio-stream
            sampleRate = 16000, // 采样率（Hz）
            AudioFormat.CHANNEL_IN_MONO, // 单声道
            AudioFormat.ENCODING_PCM_16BIT, // 16位PCM
        )
        isInit = true
    }

    /**
     * Returns true when streaming starts at once, and false when a permission prompt is shown
     * instead. In the false case, streaming starts later from the grant callback, and a denial
     * does nothing more. Null is never returned.
     */
    public fun startStreaming(callback:(res:String) -> Unit):Boolean? {
        // 动态申请权限

        val permissions: UTSArray<String> = utsArrayOf(
            Manifest.permission.RECORD_AUDIO,
        )

        // 2. 检查是否已授予权限
        if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,permissions)) {
            // 已授予权限，执行业务逻辑
            doStartStreaming(callback);
            return true;
        } else {
            // 3. 未授予权限，申请权限
            console.log("当前不具备指定权限");
            // 申请录音权限
            UTSAndroid.requestSystemPermission(
                UTSAndroid.getUniActivity()!!,
                permissions,
                { allRight: Boolean, rights: UTSArray<String> ->
                    if(allRight){
                        doStartStreaming(callback);
                    }
                },
                { noRight: Boolean, noRights: UTSArray<String> ->
                }
            );

            return false;

        }

    }

    public fun doStartStreaming(callback:(res:String) -> Unit){
        // onDataAvailable runs on the capture thread for audio, and on OkHttp's thread for the
        // failure signal.
        audioStreamer.startStreaming(object : AudioStreamer.AudioDataListener {
            override fun onDataAvailable(data: ByteArray, size: Int) {
                // 将采集到的音频数据通过WebSocket发送
                val ws = audioStreamer.webSocket
                if (size == 0) {
                    // A size of 0 is the streamer's failure signal: the caller is told, nothing is sent.
                    callback("传输失败")
                } else if (ws != null) {
                    // Copies and trims to the bytes actually read, because the streamer reuses its
                    // buffer.
                    ws.sendBinary(data.copyOf(size))
                }
            }

            // Server text is passed to the caller unchanged.
            override fun onMessageAvailable(msg: String) {
                callback(msg);
            }
        })
    }

    public fun stopStreaming() {
        if (isInit) {
            audioStreamer.stopStreaming()
        }
    }
}
