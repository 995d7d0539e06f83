/*
 * Runs a Netty TCP listener on a fixed port. start builds a one-thread accepting group and a
 * ten-thread worker group, binds the port and keeps the bound channel; stop closes that channel
 * and shuts both groups down. Each accepted connection gets a pipeline from
 * NSNettyServerChannelInit, which decodes bytes with streamToProtocol and hands messages to the
 * dispatcher. A single lock serialises start and stop, and close delegates to stop.
 */
package com.r3.ezm.core.sockets.server

import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.SocketConfig

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel

import java.net.BindException
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import org.slf4j.LoggerFactory

open class NSNettyServer(val port: Int,
                               private val dispatcher: NSNettyServerDispatcher<*>,
                               private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
                               open val config : SocketConfig = SocketConfig()
) : AutoCloseable {

    companion object {
        const val BOSS_POOL = 1
        const val WORKER_POOL = 10
    }

    private val logger = LoggerFactory.getLogger("Netty Server[${port}]")

    private var bossGroup: EventLoopGroup? = null
    private var workerGroup: EventLoopGroup? = null
    private var serverChannel: Channel? = null

    /**
     * The lock is reentrant, so stop can take it again when called from inside start.
     */
    private val lock = ReentrantLock()

    fun start() {

        logger.info("Starting listening service on port:${port} ssl:${if(config.sslConfig == null) "disabled" else "enabled"}" )

        serverChannel = lock.withLock {
            // Shuts down any previous run first, so calling start twice rebinds instead of leaving
            // old thread groups running.
            stop()
            bossGroup = NioEventLoopGroup(BOSS_POOL)
            workerGroup = NioEventLoopGroup(WORKER_POOL)
            val bootstrap = ServerBootstrap()
            bootstrap
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel::class.java)
                    .childHandler(NSNettyServerChannelInit(this.config, dispatcher, streamToProtocol))
                    .option(ChannelOption.SO_BACKLOG, 128)
            bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true)

            // sync blocks until the bind finishes and rethrows its failure; the check below turns
            // any other non-successful result into a BindException.
            val future = bootstrap.bind(port).sync()
            if (!future.isDone || !future.isSuccess) {
                logger.error("Failed to bind to port $port")
                throw BindException("Failed to bind port " + port)
            }
            logger.info("Server listening on port " + port + " ssl:${if(config.sslConfig == null) "disabled" else "enabled"}")
            future.channel()
        }
    }

    /**
     * Waits for graceful shutdown and then termination, and returns null so callers can clear the
     * field in one assignment.
     */
    private fun terminate(group: EventLoopGroup): EventLoopGroup? {
        val shutdownFuture = group.shutdownGracefully()
        if (shutdownFuture != null) {
            shutdownFuture.sync()
        }
        val terminationFuture = group.terminationFuture()
        if (terminationFuture != null) {
            terminationFuture.sync()
        }
        return null
    }

    fun stop() {
        lock.withLock {
            serverChannel?.close()
            serverChannel = null

            // The worker group is stopped before the boss group that feeds it connections.
            workerGroup = workerGroup?.let { terminate(it) }
            bossGroup = bossGroup?.let { terminate(it) }
        }
    }

    override fun close() {
        stop()
    }

}
