/*
 * Drives one outbound Netty connection on a single-threaded event loop, which also runs the
 * reconnect timer and every promise handed out. connect starts an attempt whose listener records
 * the channel and routes its close to disconnected. It then completes the shared connection
 * promise after the TLS handshake, or at once when the pipeline has no SslHandler, because the
 * already-successful connect future is used instead. disconnected and close both fail pending
 * replies through the dispatcher's responses. disconnected also swaps in a fresh connection
 * promise, so later waitForConnection callers wait for the next link.
 */
package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.SocketConfig
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.ssl.SslHandler
import java.io.IOException
import java.util.concurrent.TimeUnit
import net.corda.core.utilities.contextLogger

/**
 * Connects on [connect] and, while [SocketConfig.reconnect] holds, again after a failed attempt or a
 * lost connection. [waitForConnection] completes once the connection (and its TLS handshake) is up.
 * Replies are matched to [writeAndRead] requests by id through the dispatcher's responses; a lost
 * connection fails every pending request.
 */
open class NSNettyClient(private val remoteHost: String,
                         private val remotePort: Int,
                         private val dispatcher: NSNettyClientDispatcher<*>,
                         streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
                         private val config: SocketConfig) : AutoCloseable {
    companion object {
        val logger = contextLogger()
        /**
         * Fixed pause with no backoff: while reconnect is on and the client is open, an
         * unreachable host is retried once a second.
         */
        const val RECONNECT_DELAY_MILLIS = 1000L
    }

    /**
     * One thread, so connection callbacks, scheduled reconnects and the promise executors from
     * group.next() never run at the same time as each other.
     */
    private val group = NioEventLoopGroup(1)
    private val bootstrap = Bootstrap()
            .group(group)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .handler(NSNettyClientChannelInit(config, dispatcher, streamToProtocol))
    /**
     * Null while no connection is up. writeAndRead reads it once into a local, so a concurrent
     * disconnect cannot null it between the check and the write.
     */
    @Volatile private var channel: Channel? = null
    /**
     * Replaced only after it has completed, so callers waiting on an unfinished promise keep the
     * same one across repeated failed attempts.
     */
    @Volatile private var connected = NSSocketConnectPromise(group.next())
    @Volatile private var closed = false

    fun connect(): ChannelFuture? {
        // A reconnect that was already scheduled before close also ends here without a new
        // attempt.
        if (closed) return null
        return bootstrap.connect(remoteHost, remotePort).addListener(ChannelFutureListener { future ->
            if (!future.isSuccess) {
                logger.warn("Could not connect to $remoteHost:$remotePort: ${future.cause()?.message}")
                // A failed attempt never completes the connection promise; it only schedules
                // another try.
                reconnect()
                return@ChannelFutureListener
            }
            val ch = future.channel()
            channel = ch
            // Registered before the handshake listener, so a channel that closes during the
            // handshake still passes through disconnected.
            ch.closeFuture().addListener { disconnected() }
            (ch.pipeline().get(SslHandler::class.java)?.handshakeFuture() ?: future).addListener { up ->
                if (up.isSuccess) connected.trySuccess(true)
            }
        })
    }

    private fun reconnect() {
        // The shutdown check avoids scheduling on a group that close is already stopping.
        if (config.reconnect && !closed && !group.isShuttingDown) {
            group.schedule({ connect() }, RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private fun disconnected() {
        logger.info("Connection to $remoteHost:$remotePort closed")
        channel = null
        // A promise that is still pending is kept for its waiters. A completed one is replaced so
        // that the next waitForConnection does not report the lost link as up.
        if (connected.isDone) connected = NSSocketConnectPromise(group.next())
        // Fails every reply still awaited on the lost channel, using this message.
        dispatcher.responses.reset("Connection to $remoteHost:$remotePort lost")
        reconnect()
    }

    fun waitForConnection(): NSSocketConnectPromise = connected

    fun writeAndRead(msg: NSSocketMessage<*>): NSSocketMessagePromise<out NSSocketMessage<*>> {
        val promise = NSSocketMessagePromise<NSSocketMessage<*>>(dispatcher.responses, group.next())
        // The id is taken from the response registry before the write, so the dispatcher can match
        // the reply to this promise. It is assigned even when the send is then refused below.
        msg.id = dispatcher.responses.enqueue(promise)
        val ch = channel
        if (ch == null) {
            // With no channel the promise fails at once instead of waiting for a reply that cannot
            // come.
            promise.setFailure(IOException("Not connected to $remoteHost:$remotePort"))
        } else {
            ch.writeAndFlush(msg).addListener(WriteAndFlushCompleteListener(promise, logger))
        }
        return promise
    }

    override fun close() {
        // Set before the channel is closed, so the disconnected callback this triggers finds the
        // flag and schedules no reconnect.
        closed = true
        channel?.close()
        dispatcher.responses.reset("Client closed")
        // No quiet period, and at most one second before the event loop stops.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
    }
}
