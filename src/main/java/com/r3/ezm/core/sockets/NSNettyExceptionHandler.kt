/*
 * Sits last in the pipeline, closing channels on errors and logging TLS failures.
 */
package com.r3.ezm.core.sockets

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.DecoderException
import io.netty.handler.ssl.SslHandshakeCompletionEvent
import java.io.IOException
import java.nio.channels.ClosedChannelException
import javax.net.ssl.SSLException
import net.corda.core.utilities.contextLogger
import org.slf4j.Logger

class NSNettyExceptionHandler(val name: String): ChannelDuplexHandler() {
    companion object {
        val logger: Logger = contextLogger()
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        // The channel is closed and waited on before the cause is inspected. A peer reset then
        // ends handling without logging.
        ctx?.close()?.sync()
        if ( cause is IOException && cause.message == "Connection reset by peer")
            return
        // TLS record errors arrive wrapped in DecoderException and are logged here rather than
        // passed on. Other causes go to the default handling.
        if ( cause is DecoderException && cause.cause is SSLException)
            logger.error("SSL Decode: name='$name', cause'${cause.cause}'")
        else
            super.exceptionCaught(ctx, cause)
    }
    override fun userEventTriggered(ctx: ChannelHandlerContext?, evt: Any?) {
        // Handshake failures caused by an already closed channel are not logged, and the event is
        // forwarded either way.
        if (evt is SslHandshakeCompletionEvent && !evt.isSuccess && evt.cause() !is ClosedChannelException) {
            logger.error("SSL Handshake failed: name='$name', cause='${evt.cause()}'")
        }
        super.userEventTriggered(ctx, evt)
    }
}
