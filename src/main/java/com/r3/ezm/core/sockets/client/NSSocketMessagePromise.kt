/*
 * Wraps a Netty promise so that it removes itself from its NSNettyClientResponses slot whenever it
 * is waited on, cancelled or failed. The slot is set by enqueue; until then it is -1, below the
 * first slot enqueue hands out, so removal finds nothing.
 */
package com.r3.ezm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.Promise

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NSSocketMessagePromise<V>(private val responseQueue: NSNettyClientResponses, executor: EventExecutor?, var slot: Int = -1) : DefaultPromise<V>(executor) {

    override fun get(timeout: Long, unit: TimeUnit?): V? {
        try {
            return super.get(timeout, unit)
        } catch (e: TimeoutException) {
            // Mark the promise as failed on timeout, then rethrow.
            setFailure(e)
            throw e
        } finally {
            responseQueue.dequeue(slot)
        }
    }

    override fun get(): V {
        try {
            return super.get()
        } finally {
            responseQueue.dequeue(slot)
        }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        try {
            return super.cancel(mayInterruptIfRunning)
        } finally {
            responseQueue.dequeue(slot)
        }
    }

    override fun setFailure(cause: Throwable?): Promise<V> {
        try {
            return super.setFailure(cause)
        } catch (ignore: IllegalStateException) {
            return this
        } finally  {
            responseQueue.dequeue(slot)
        }
    }

}
