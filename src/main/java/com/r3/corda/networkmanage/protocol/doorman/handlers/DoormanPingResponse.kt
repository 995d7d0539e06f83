/*
 * Decodes a ping reply whose body is a single 8-byte long, taken as milliseconds since the epoch
 * and kept as receivedAt.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.PingResponse
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import io.netty.buffer.ByteBuf
import java.time.Instant

data class DoormanPingResponse(override val receivedAt: Instant) : PingResponse<DoormanProtocol>(DoormanProtocol.PING_RESPONSE, receivedAt = receivedAt) {
    companion object{
        fun fromStream(b: ByteBuf): PingResponse<DoormanProtocol> {
            // Example: 1000 becomes one second after the epoch.
            val sentAt = b.readLong()
            return DoormanPingResponse(Instant.ofEpochMilli(sentAt))
        }
    }
}
