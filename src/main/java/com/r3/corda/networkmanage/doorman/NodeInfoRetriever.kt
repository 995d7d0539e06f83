package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient

/**
 * The current node info hashes for the network map signer; with a [revocationClient], nodes whose certificates are revoked are left out.
 */
class NodeInfoRetriever(private val networkMapStorage: NetworkMapStorage,
                        private val revocationClient: RevocationServiceClient?) {
    fun getNodeInfoHashes(): NodeInfoHashes {
        TODO("Network map: HTTP service, local signer, socket service, enrolment and revocation check")
    }
}
