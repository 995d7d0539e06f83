/*
 * Reply to a ping, holding the time the server gave. fromStream reads it as an 8-byte long of
 * epoch milliseconds, so 1000 becomes one second after the epoch.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.PingResponse
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

import java.time.Instant

class NetworkMapPingResponse(override val receivedAt: Instant) : PingResponse<NetworkMapProtocol>(NetworkMapProtocol.PING_RESPONSE, receivedAt = receivedAt) {
    companion object {
        fun fromStream(b: ByteBuf): NetworkMapPingResponse {
            val receivedAt = Instant.ofEpochMilli(b.readLong())
            return NetworkMapPingResponse(receivedAt)
        }
    }
}
