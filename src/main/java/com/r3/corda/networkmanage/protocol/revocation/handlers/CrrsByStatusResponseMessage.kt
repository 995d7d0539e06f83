/*
 * Returns a set of revocation request data as one serialized blob that fills the whole payload.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CrrsByStatusResponseMessage(val data: Set<CertificateRevocationRequestData>) :
    NSSocketMessageNoResponse<RevocationProtocol>(RevocationProtocol.CRR_BY_STATUS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // There is no length prefix, so an empty set is still written as its serialized form and
        // not as zero bytes.
        b.writeBytes(data.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf) : CrrsByStatusResponseMessage {
            // Reads every remaining byte, so the buffer must hold only this message's payload. The
            // set type is inferred from the constructor parameter.
            val bs = ByteArray(b.readableBytes())
            b.readBytes(bs)
            return CrrsByStatusResponseMessage(bs.deserialize())
        }
    }
}
