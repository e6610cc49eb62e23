package uts.sdk.modules.customizeUtsapi

import okhttp3.WebSocket
import okio.ByteString

/**
 * Each byte maps back to its own value, so the payload is sent unchanged as one binary frame.
 */
fun WebSocket.sendBinary(data: ByteArray) {
    val bytes = data.map { it.toUInt().toByte() }.toByteArray()
    send(ByteString.of(*bytes))
}
