/*
 * Helpers for the client side of the network services socket protocol. They wait on a connection
 * or a reply for DEFAULT_TIMEOUT, and turn bytes from a Netty ByteBuf into objects using Corda's
 * default serialization factory and context. readAndDeserializeOrNull decides how many bytes to
 * consume and hands off to one of two readers. Both readers advance the buffer's reader index
 * before deserializing.
 */
package com.r3.corda.networkmanage.protocol

import com.r3.corda.networkmanage.common.sockets.RepositoryException
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.client.NSNettyClient
import com.r3.ezm.core.sockets.client.NSSocketMessagePromise
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.SerializationFactory
import net.corda.core.utilities.sequence
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Waits for the connection, then runs callback inside the same try, so a TimeoutException from
 * either step is logged and rethrown as RepositoryException; any other exception passes through
 * unchanged.
 */
fun <T> NSNettyClient.waitAndRun(callback: () -> T): T {
    return try {
        this.waitForConnection().get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        callback()
    } catch (e: TimeoutException) {
        logger.error("Connection timeout: " + e.message)
        throw RepositoryException("Connection timeout when communicating with the counter party: " + e.message)
    }
}

fun <T> NSSocketMessagePromise<T>.getWithDefaultTimeout(): T? {
    return this.get(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
}

/**
 * Consumes every readable byte; if none are readable the require fails with a plain
 * IllegalArgumentException, not wrapped the way readAndDeserialize wraps its errors.
 */
private inline fun <reified T : Any> ByteBuf.readAllAndDeserialize(): T? {
    val bs = ByteArray(this.readableBytes())
    this.readBytes(bs)
    val serializationFactory = SerializationFactory.defaultFactory
    val context = serializationFactory.defaultContext
    require(bs.isNotEmpty()) { "Empty bytes" }
    return serializationFactory.deserialize<T>(bs.sequence(), T::class.java, context)
}

internal inline fun <reified T : Any> ByteBuf.readAndDeserializeOrNull(size: Int? = null): T? {
    return when {
        size == null -> readAllAndDeserialize()
        // Fails if fewer than size bytes are readable; that failure is rethrown as a
        // NetworkServicesSocketException.
        size > 0 -> readAndDeserialize<T>(size)
        else -> {
            // A size of zero or below yields null and leaves the buffer's reader index untouched.
            null
        }
    }
}

internal inline fun <reified T : Any> ByteBuf.readAndDeserialize(size: Int): T? {
    return try {
        // A negative size fails here and a size of 0 fails the require below; both end up as
        // NetworkServicesSocketException through the catch.
        val buffer = ByteArray(size)
        this.readBytes(buffer)
        val serializationFactory = SerializationFactory.defaultFactory
        val context = serializationFactory.defaultContext
        require(buffer.isNotEmpty()) { "Empty bytes" }
        serializationFactory.deserialize<T>(buffer.sequence(), T::class.java, context)
    } catch (e: Exception) {
        throw NetworkServicesSocketException("Error while deserializing data: " + e.message)
    }
}
