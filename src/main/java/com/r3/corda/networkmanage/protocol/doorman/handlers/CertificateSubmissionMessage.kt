/*
 * Encodes and decodes a certificate submission made of a request id, a signers string and a
 * certificate path. toStream writes the two strings, each as a 4-byte length followed by its UTF-8
 * bytes, and then the raw path encoding with no length of its own. fromStream reads the fields
 * back in that order, so the path has to stay last.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.common.utils.buildCertPath
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import java.security.cert.CertPath

class CertificateSubmissionMessage(val requestId: String, val signers: String, val certPath: CertPath) : NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.CERTIFICATE_SUBMISSION) {
    override fun toStream(b: ByteBuf) {
        b.writeInt(requestId.toByteArray().size)
        b.writeBytes(requestId.toByteArray())

        b.writeInt(signers.toByteArray().size)
        b.writeBytes(signers.toByteArray())
        // No length is written here, so the decoder takes every remaining readable byte as the
        // path encoding.
        b.writeBytes(certPath.encoded)
    }

    companion object {
        fun fromStream(b: ByteBuf): CertificateSubmissionMessage {
            // Example: a requestId of "ab" arrives as the int 2 followed by two bytes.
            val requestIdLen = readLength(b)
            val requestIdBytes = ByteArray(requestIdLen)
            b.readBytes(requestIdBytes)
            val requestId = String(requestIdBytes, Charsets.UTF_8)
            val signersLen = readLength(b)
            val signersBytes = ByteArray(signersLen)
            b.readBytes(signersBytes)
            val signers = String(signersBytes, Charsets.UTF_8)
            val certPathBytes = ByteArray(b.readableBytes())
            b.readBytes(certPathBytes)
            return CertificateSubmissionMessage(requestId, signers, buildCertPath(certPathBytes))
        }

        private fun readLength(b: ByteBuf): Int {
            val len = b.readInt()
            // A negative length, or one longer than what remains, is rejected before a byte array
            // of that size is allocated.
            if (len < 0 || len > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid field length: $len")
            }
            return len
        }

    }
}
