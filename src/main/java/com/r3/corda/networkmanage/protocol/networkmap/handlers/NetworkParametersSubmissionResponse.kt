/*
 * Reports the outcome of a network-parameters submission as one length-prefixed UTF-8 string, with
 * the write and read sides kept in step.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf

/**
 * Wire layout: an int UTF-8 byte length and the error message, 0 meaning success.
 */
class NetworkParametersSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_PARAMETERS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Null and empty both write 0, so an empty message reads back as null, meaning success.
        val bytes = errorMessage?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkParametersSubmissionResponse {
            // The prefix counts bytes, not characters: "é" is written with a length of 2 and read
            // back with 2.
            val len = b.readInt()
            return NetworkParametersSubmissionResponse(if (len > 0) b.readCharSequence(len, Charsets.UTF_8).toString() else null)
        }
    }
}
