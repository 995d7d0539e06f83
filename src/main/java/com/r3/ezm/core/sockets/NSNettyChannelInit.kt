/*
 * Builds the Netty pipeline for each new socket channel. TLS comes first when configured, then
 * length framing, optional logging, the message encoder and the subclass handlers, with the
 * exception handler last. Inbound bytes are decrypted, split into frames and reach the subclass
 * handlers. Outbound messages are encoded, length-prefixed and then encrypted.
 */
package com.r3.ezm.core.sockets

import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelPipeline
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.LengthFieldPrepender
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler

abstract class NSNettyChannelInit(private val config: SocketConfig): ChannelInitializer<SocketChannel>() {
    /**
     * Chosen once per initializer, so every channel it sets up shares the same TLS context, or
     * none.
     */
    private val properties = NSNettyChannelProperties.make(config, this)
    abstract fun isClient(): Boolean
    abstract fun channelInitialiser(pipeline: ChannelPipeline)
    override fun initChannel(ch: SocketChannel) {
        val pipeline = ch.pipeline()
        val populated = properties.populateChannel(pipeline)
        // Frames carry a 4-byte length prefix, stripped on read and added on write; a frame over
        // 10 MiB is refused
        populated.addLast("Frame Splitter", LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, 4, 0,4))
        populated.addLast("Frame Adder", LengthFieldPrepender(4))
        if (config.verbose)
            populated.addLast("logger", LoggingHandler(LogLevel.INFO))
        populated.addLast("Protocol Encoder", NSProtocolToStreamEncoder())
        channelInitialiser(populated)
        populated.addLast("Exception Handle", NSNettyExceptionHandler(if(isClient()) "Client" else "Server"))
    }
}
