/*
 * Carries an optional error message as a 4-byte length followed by that many UTF-8 bytes, where a
 * length of 0 stands for no error.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil

class CertificateSubmissionResponse(val errorMessage: String?) : NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.CERTIFICATE_SUBMISSION_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        if(errorMessage == null) {
            b.writeInt(0)
        } else {
            // This is the UTF-8 byte count, not the character count, so "é" gives 2.
            b.writeInt(ByteBufUtil.utf8Bytes(errorMessage))
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): CertificateSubmissionResponse {
            val errorMessageLen = b.readInt()
            // A zero length means there is no error message
            val errorMessage: String? = if(errorMessageLen > 0 ) {
                b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
            } else {
                null
            }
            return CertificateSubmissionResponse(errorMessage)
        }
    }
}
