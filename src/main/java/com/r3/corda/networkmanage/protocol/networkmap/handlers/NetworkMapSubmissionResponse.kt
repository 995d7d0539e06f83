/*
 * Carries the result of a network-map submission as one length-prefixed UTF-8 string. toStream and
 * fromStream must stay mirror images, because the reader trusts the prefix it reads.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf

/**
 * Wire layout: an int UTF-8 byte length and the error message, 0 meaning success.
 */
class NetworkMapSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_MAP_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Null and empty messages both write length 0, so an empty message reads back as null,
        // meaning success.
        val bytes = errorMessage?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionResponse {
            val len = b.readInt()
            // Example: "bad map" is written as 7 followed by 7 bytes, and reading 7 restores it.
            return NetworkMapSubmissionResponse(if (len > 0) b.readCharSequence(len, Charsets.UTF_8).toString() else null)
        }
    }
}
