/*
 * A Netty future listener that logs whether the revocation service client's initial connection
 * attempt succeeded.
 */
package com.r3.corda.networkmanage.doorman

import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener

internal object RevocationServiceClientListener : GenericFutureListener<Future<in Void>> {
    override fun operationComplete(future: Future<in Void>) = NetworkManagementServer.logger.info("Revocation Service Client - Initial Connection Status:\"${future.isSuccess}\"")
}
