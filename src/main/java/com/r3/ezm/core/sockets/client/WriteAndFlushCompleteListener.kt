/*
 * A Netty write-completion listener that fails the matching request promise when writeAndFlush
 * fails, so a waiter sees the write error instead of waiting for a reply.
 */
package com.r3.ezm.core.sockets.client

import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

import org.slf4j.Logger

class WriteAndFlushCompleteListener(private val promise: NSSocketMessagePromise<*>, private val logger: Logger) : GenericFutureListener<Future<Void>> {

    override fun operationComplete(future: Future<Void>) {
        if (logger.isDebugEnabled) {
            logger.debug("WriteAndFlushCompleteListener: " + future.cause())
        }
        if (!future.isSuccess) {
            promise.setFailure(future.cause())
        }
    }
}
