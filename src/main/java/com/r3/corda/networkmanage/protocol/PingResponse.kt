/*
 * Ping reply that writes only the current epoch milliseconds when serialised.
 */
package com.r3.corda.networkmanage.protocol

import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import java.time.Duration
import java.time.Instant

abstract class PingResponse<T : Enum<*>>(protocol: T, id: Int = 0, open val receivedAt: Instant) : NSSocketMessageNoResponse<T>(protocol, id) {
    override fun toStream(b: ByteBuf) {
        b.writeLong(Instant.now().toEpochMilli())
    }

    /**
     * Recomputed from the clock on each read, so it grows the later it is read.
     */
    val roundTripTime: Long get() = Duration.between(receivedAt, Instant.now()).toMillis()
}
