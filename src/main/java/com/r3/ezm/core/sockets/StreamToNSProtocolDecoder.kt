package com.r3.ezm.core.sockets

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

/**
 * Decode stream of bytes into [NSSocketMessage].
 *
 * All messages start with four bytes for their ordinal position in [NSMessageType] followed by
 * four bytes for the message id; the rest is passed to the [decode] function to construct the payload.
 */
class StreamToNSProtocolDecoder(val decode: (Int, ByteBuf) -> NSSocketMessage<*>) : ByteToMessageDecoder() {

  override fun decode(ctx: ChannelHandlerContext?, buf: ByteBuf, out: MutableList<Any>?) {
    // The header is two big-endian ints, ordinal then id; decode receives the buffer positioned
    // after them.
    val ordinal = buf.readInt()
    val id = buf.readInt()
    out?.add(decode.invoke(ordinal, buf).apply {
      // The header id replaces any id that decode set.
      this.id = id
    })
  }
}
