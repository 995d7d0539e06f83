/*
 * Base class for server handlers that receive typed messages: subclasses supply the per-message
 * handling, while this class logs channel activation and provides reply for sending answers.
 */
package com.r3.ezm.core.sockets.server

import com.r3.ezm.core.sockets.NSSocketMessage

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

import net.corda.core.utilities.contextLogger

abstract class NSNettyServerDispatcher<T: NSSocketMessage<*>>(val name : String) : SimpleChannelInboundHandler<T>() {

    companion object {
        val logger = contextLogger()
    }

    override fun channelActive(ctx: ChannelHandlerContext?) {
        logger.info("$name - ACTIVE")
        super.channelActive(ctx)
    }

    /**
     * This is an extension on the context, so only code inside a dispatcher subclass can call it.
     * It copies the request id onto the response, so both carry the same id, then writes and
     * flushes the response; only a successful send is logged, at trace level.
     */
    fun ChannelHandlerContext.reply(msg : NSSocketMessage<*>, response: NSSocketMessage<*>) {
        response.id = msg.id
        this.writeAndFlush(response).addListener(object : GenericFutureListener<Future<in Void>>{
            override fun operationComplete(future: Future<in Void>) {
                if (future.isSuccess()) {
                    if (logger.isTraceEnabled) {
                        logger.trace("Sent response for nsMessage:${msg.id} type:${response.protocol.ordinal}")
                    }
                }
            }

        })
    }

}
