/*
 * Decodes a ping reply from one long of epoch milliseconds into receivedAt, which is also passed
 * to the base constructor.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.PingResponse
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import java.time.Instant

class RevocationPingResponse(override val receivedAt: Instant) : PingResponse<RevocationProtocol>(RevocationProtocol.PING_RESPONSE, receivedAt = receivedAt) {
    companion object {
        /**
         * Reads exactly one long from the buffer.
         */
        fun fromStream(b: ByteBuf): RevocationPingResponse = RevocationPingResponse(Instant.ofEpochMilli(b.readLong()))
    }
}
