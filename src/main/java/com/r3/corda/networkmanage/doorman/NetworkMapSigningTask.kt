/*
 * A no-argument task that, on each invocation, has the given NetworkMapSigner sign network maps.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.signer.NetworkMapSigner

internal class NetworkMapSigningTask(private val signer: NetworkMapSigner) : () -> Unit {
    override fun invoke() {
        signer.signNetworkMaps()
    }
}
