/*
 * Encodes a CRL submission as a 4-byte issuer length, the issuer in UTF-8, then the serialized
 * submission. The submission fills the rest of the payload.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.revocation.CertificateRevocationListSubmission
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CrlSubmissionMessage(val issuer: String,
                           val submission: CertificateRevocationListSubmission) : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.CRL_SUBMIT) {

    override fun toStream(b: ByteBuf) {
        // length prefix is the UTF-8 byte count, as read back by readCharSequence
        b.writeInt(issuer.toByteArray(Charsets.UTF_8).size)
        // For issuer "ab" the bytes are 00 00 00 02, then 'a' and 'b', then the submission's
        // bytes.
        b.writeCharSequence(issuer, Charsets.UTF_8)
        // No length comes before the submission, so it must be the last field; the decoder reads
        // everything that remains.
        b.writeBytes(submission.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf) : CrlSubmissionMessage {
            val issuerLen = b.readInt()
            // A negative length, or one past the remaining bytes, fails the require before any
            // string is read.
            require(issuerLen in 0..b.readableBytes())
            val issuer = b.readCharSequence(issuerLen, Charsets.UTF_8).toString()
            val bs = ByteArray(b.readableBytes())
            b.readBytes(bs)
            return CrlSubmissionMessage(issuer,
                                        bs.deserialize()
            )
        }
    }
}
