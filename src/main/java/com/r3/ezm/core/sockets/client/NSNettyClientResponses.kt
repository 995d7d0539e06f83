/*
 * Keeps pending request promises keyed by integer slot, handed out in rising order from 1, so a
 * reply can be matched back by slot; reset fails every still-incomplete promise with an
 * IOException carrying the given message.
 */
package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.NSSocketMessage

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class NSNettyClientResponses(
        var queue : ConcurrentHashMap<Int, NSSocketMessagePromise<NSSocketMessage<*>>> = ConcurrentHashMap(),
        private val nextSlot : AtomicInteger = AtomicInteger(1)
) {

    fun enqueue(element : NSSocketMessagePromise<NSSocketMessage<*>>) : Int {
        val id = nextSlot.getAndIncrement()
        queue[id] = element
        // The slot is stored on the promise too, so the promise's own get, cancel or failure can
        // remove it.
        element.slot = id
        return id
    }

    fun dequeue(slot: Int) : NSSocketMessagePromise<NSSocketMessage<*>>? {
        return queue.remove(slot)
    }

    fun reset(msg : String) {
        queue.forEach {
            try {
                if (!it.value.isSuccess) {
                    it.value.setFailure(IOException(msg))
                }
            } catch (ignore : IllegalStateException) {
            }
        }

    }
}
