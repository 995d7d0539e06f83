package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

/**
 * Ping message without payload, enabling connection liveliness to be tested
 */
class RevocationPingMessage : NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.PING) {


    /**
     * The payload is empty because the PING protocol entry alone identifies the message.
     */
    override fun toStream(b: ByteBuf) {
    }
}
