/*
 * Routes incoming socket messages to the promise registered for their id in responses.
 * channelRead0 accepts a message only when its exact runtime class is among handledMessageClasses.
 * handleMsg then completes the matching promise unless it was cancelled or none is waiting.
 */
package com.r3.corda.networkmanage.protocol

import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.client.NSNettyClientDispatcher
import io.netty.channel.ChannelHandlerContext
import java.net.UnknownServiceException

abstract class AbstractNSNettyClientDispatcher<T : NSSocketMessage<*>>(override val name: String, private vararg val handledMessageClasses: Class<out T>) : NSNettyClientDispatcher<T>(name) {
    private fun handleMsg(msg: T) {
        // Only positive ids are matched to promises; zero or negative ids are just logged.
        if (msg.id > 0) {
            val response = responses.dequeue(msg.id)
            if (response == null) {
                if (logger.isDebugEnabled) logger.debug("Response to nsMessage:${msg.id} has no waiting promise, dumping response!.")
            } else {
                if (response.isCancelled) {
                    if (logger.isDebugEnabled) logger.debug("nsMessage:${msg.id} cancelled")
                } else {
                    if (logger.isTraceEnabled) logger.trace("nsMessage:${msg.id} response received")
                    response.setSuccess(msg)
                }
            }
        } else {
            logger.warn("Received message with unexpected ID: $msg")
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: T?) {
        if (msg == null) return
        try {
            // Exact class equality, so a subclass of a listed class is rejected.
            if (handledMessageClasses.any { msg.javaClass == it }) {
                handleMsg(msg)
            } else {
                logger.error("Unknown msg received - nsMessage:${msg.id} - Allowed message types: ${handledMessageClasses.contentToString()}")
                throw UnknownServiceException("Unknown msg Type: ${msg.id}")
            }
        } catch (e: Exception) {
            // Any exception, including the UnknownServiceException above, fails the waiting
            // promise for a positive id and is not rethrown.
            if (msg.id > 0) {
                responses.dequeue(msg.id)?.setFailure(e)
            } else {
                logger.error("Received message with unexpected ID: $msg", e)
            }
        }
    }
}
