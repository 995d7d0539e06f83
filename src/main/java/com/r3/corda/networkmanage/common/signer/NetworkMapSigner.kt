package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.sockets.StorageNetworkMapRepository
import org.slf4j.Logger

/**
 * Signs the network maps and network parameters the repository holds unsigned.
 */
class NetworkMapSigner(private val repository: StorageNetworkMapRepository,
                       private val signer: Signer,
                       private val logger: Logger) {
    fun signNetworkMaps() {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }
}
