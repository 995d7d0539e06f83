/*
 * A no-argument task that closes the given NetworkManagementServer when invoked.
 */
package com.r3.corda.networkmanage.doorman

internal class NetworkManagementServerShutdownTask(private val server: NetworkManagementServer) : () -> Unit {
    override fun invoke() {
        server.close()
    }
}
