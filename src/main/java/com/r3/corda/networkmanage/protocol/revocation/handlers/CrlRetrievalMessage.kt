/*
 * Encodes and decodes a CRL request whose whole payload is the issuer's bytes, with no length
 * prefix.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

class CrlRetrievalMessage(val issuer: String) : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.CRL_RETRIEVE) {

    override fun toStream(b: ByteBuf) {
        b.writeBytes(issuer.toByteArray())
    }

    companion object {
        /**
         * Takes every readable byte as the issuer; for example, a 5-byte buffer gives a
         * 5-character ASCII issuer.
         */
        fun fromStream(b: ByteBuf) : CrlRetrievalMessage {
            val bs = ByteArray(b.readableBytes())
            b.readBytes(bs)
            return CrlRetrievalMessage(String(bs))
        }
    }
}
