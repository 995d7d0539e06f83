/*
 * Carries an optional error text as a 4-byte UTF-8 length followed by the text. A zero length
 * means no error.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf

class CrlSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.CRL_SUBMIT_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Writing zero for null also means an empty string reads back as null, not as "".
        if(errorMessage == null) {
            b.writeInt(0)
        } else {
            // length prefix is the UTF-8 byte count, as read back by readCharSequence
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : CrlSubmissionResponse {
            val errorMessageLen = b.readInt()
            // The length is checked against the remaining bytes first. A negative length fails the
            // later > 0 test and returns null.
            require(errorMessageLen <= b.readableBytes())
            return CrlSubmissionResponse(if(errorMessageLen > 0) b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString() else null)
        }
    }
}
