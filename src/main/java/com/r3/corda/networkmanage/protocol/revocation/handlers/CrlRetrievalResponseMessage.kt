/*
 * Carries an optional revocation list as a 4-byte length followed by the list's serialized bytes.
 * A zero length means no list.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import java.security.cert.X509CRL
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CrlRetrievalResponseMessage(val crl: X509CRL?) :
    NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.CRL_RETRIEVE_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        // A null list is just the four zero bytes, with nothing after them.
        if(crl == null) {
            b.writeInt(0)
        } else {
            val bytes = crl.serialize().bytes
            // For example, a 300-byte serialized list is written as the int 300 and then those 300
            // bytes, 304 bytes in total.
            b.writeInt(bytes.size)
            b.writeBytes(bytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : CrlRetrievalResponseMessage {
            // These checks reject a length larger than what is left in the buffer. A length of 0
            // returns null without reading further.
            require(b.readableBytes() > 0)
            val crlLen = b.readInt()
            require(crlLen <= b.readableBytes())
            return CrlRetrievalResponseMessage(if(crlLen > 0) {
                ByteArray(crlLen).let { byteArray ->
                    b.readBytes(byteArray)
                    byteArray
                }.deserialize<X509CRL>()
            } else null)
        }
    }
}
