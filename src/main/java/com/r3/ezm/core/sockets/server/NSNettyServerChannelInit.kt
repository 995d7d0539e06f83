/*
 * Builds the server side of each connection's pipeline: it reports itself as not a client, then
 * appends a decoder built from streamToProtocol and after it the dispatcher, registered under its
 * own name.
 */
package com.r3.ezm.core.sockets.server

import com.r3.ezm.core.sockets.NSNettyChannelInit
import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.StreamToNSProtocolDecoder

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelPipeline


class NSNettyServerChannelInit(config: SocketConfig, private val dispatcher : NSNettyServerDispatcher<*>,
                               private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>) : NSNettyChannelInit(config){

    override fun isClient(): Boolean {
        return false
    }

    override fun channelInitialiser(pipeline: ChannelPipeline) {
        // The decoder goes first so the dispatcher receives decoded messages rather than raw
        // bytes.
        pipeline.addLast("Stream to Protocol", StreamToNSProtocolDecoder(streamToProtocol))
        pipeline.addLast(dispatcher.name, dispatcher)
    }
}
