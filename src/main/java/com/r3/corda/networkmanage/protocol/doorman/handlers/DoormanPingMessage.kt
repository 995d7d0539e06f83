/*
 * A ping request with an empty body, so the message is known only by its PING type code.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

class DoormanPingMessage :  NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.PING) {
    override fun toStream(b: ByteBuf) {}
}
