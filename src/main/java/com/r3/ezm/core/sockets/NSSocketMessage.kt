/*
 * Base socket message: a protocol enum value, a mutable id defaulting to 0, a body writer and a
 * reply flag.
 */
package com.r3.ezm.core.sockets

import io.netty.buffer.ByteBuf
import net.corda.core.serialization.CordaSerializable

const val MSGID = "nsMessage"
@CordaSerializable
abstract class NSSocketMessage<out T: Enum<*>>(val protocol: T, var id:Int = 0) {
    abstract fun toStream(b: ByteBuf)
    abstract val responds:Boolean
}
