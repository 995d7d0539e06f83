/*
 * Builds the client half of a socket pipeline: inbound bytes are decoded into protocol messages by
 * the given function and then handed to this client's dispatcher.
 */
package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.NSNettyChannelInit
import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.StreamToNSProtocolDecoder
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelPipeline

class NSNettyClientChannelInit(config: SocketConfig,
                               private val dispatcher: NSNettyClientDispatcher<*>,
                               private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>) : NSNettyChannelInit(config) {
    override fun isClient(): Boolean = true

    override fun channelInitialiser(pipeline: ChannelPipeline) {
        // The decoder must come before the dispatcher, which only receives decoded messages.
        pipeline.addLast("Stream to Protocol", StreamToNSProtocolDecoder(streamToProtocol))
        pipeline.addLast(dispatcher.name, dispatcher)
    }
}
