/*
 * Writes each message as the protocol ordinal and the id, 4 bytes each, followed by the body from
 * toStream. A 10-byte body gives an 18-byte frame before the length prefix is added.
 */
package com.r3.ezm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToByteEncoder

class NSProtocolToStreamEncoder: MessageToByteEncoder<NSSocketMessage<*>>() {
    private fun writeNSSocketMessage(receiver: ByteBuf, msg: NSSocketMessage<*>) {
        msg.toStream(receiver)
    }

    override fun encode(ctx: ChannelHandlerContext?, msg: NSSocketMessage<*>, out: ByteBuf) {
        out.writeInt(msg.protocol.ordinal)
        out.writeInt(msg.id)
        writeNSSocketMessage(out, msg)
    }
}
