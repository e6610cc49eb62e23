package uts.sdk.modules.customizeUtsapi

import okhttp3.WebSocket
import okio.ByteString

/**
 * Sends the payload unchanged as one binary frame.
 */
fun WebSocket.sendBinary(data: ByteArray) {
    send(ByteString.of(*data))
}
