/*
 * A Netty promise whose result is a Boolean, tied to an optional event executor.
 */
package com.r3.ezm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor

class NSSocketConnectPromise(executor: EventExecutor?) : DefaultPromise<Boolean>(executor) {
}
