package com.r3.ezm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

/**
 * Decode stream of bytes into [NSSocketMessage].
 *
 * All messages start with four bytes for the ordinal of their [NSSocketMessage.protocol] followed by four
 * bytes for the message id; the rest is passed to the [streamToProtocol] function to construct the payload.
 */
class StreamToNSProtocolDecoder(val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>) : ByteToMessageDecoder() {

  override fun decode(ctx: ChannelHandlerContext?, buf: ByteBuf, out: MutableList<Any>?) {
    // The header is two big-endian ints, ordinal then id; streamToProtocol receives the buffer
    // positioned after them.
    val ordinal = buf.readInt()
    val id = buf.readInt()
    out?.add(streamToProtocol(ordinal, buf).apply {
      // The header id replaces any id that streamToProtocol set.
      this.id = id
    })
  }
}
