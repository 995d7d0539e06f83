package com.r3.ezm.core.sockets.server

import com.r3.ezm.core.sockets.NSNettyChannelInit
import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.StreamToNSProtocolDecoder

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelPipeline


class NSNettyServerChannelInit(config: SocketConfig, private val dispatcher : NSNettyServerDispatcher<*>,
                               streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>) : NSNettyChannelInit(config){

    /**
     * Tells the base initialiser this pipeline serves the server side.
     */
    override fun isClient(): Boolean {
        return false
    }

    private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>

    init {
        this.streamToProtocol = streamToProtocol
    }

    /**
     * Order matters: the decoder turns raw bytes into NSSocketMessage before the dispatcher sees
     * them. The single dispatcher instance is added to every accepted channel's pipeline.
     */
    override fun channelInitialiser(ch: ChannelPipeline) {
        ch.addLast("Stream to Protocol", StreamToNSProtocolDecoder(this.streamToProtocol))
        ch.addLast(dispatcher.name, dispatcher)
    }
}
