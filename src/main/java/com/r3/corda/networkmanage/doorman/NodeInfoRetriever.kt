package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.DOORMAN_CRL_ISSUER
import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import com.r3.corda.networkmanage.protocol.getWithDefaultTimeout
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.waitAndRun
import net.corda.core.crypto.SecureHash
import net.corda.core.node.NodeInfo
import java.security.cert.X509CRL
import java.security.cert.X509Certificate

/**
 * The current node info hashes for the network map signer; with a [revocationClient], nodes whose certificates are revoked are left out.
 */
class NodeInfoRetriever(private val networkMapStorage: NetworkMapStorage,
                        private val revocationClient: RevocationServiceClient?) {
    fun getNodeInfoHashes(): NodeInfoHashes {
        val hashes = networkMapStorage.getNodeInfoHashes()
        val crl = revocationClient?.doormanCrl() ?: return hashes
        val notRevoked = { hash: SecureHash -> networkMapStorage.getNodeInfo(hash)?.raw?.deserialize()?.isRevokedBy(crl) == false }
        return NodeInfoHashes(hashes.publicNodeInfoHashes.filter(notRevoked), hashes.privateNodeInfoHashes.mapValues { it.value.filter(notRevoked) })
    }
}

/** The revocation service's doorman CRL, or null when it has none. */
private fun RevocationServiceClient.doormanCrl(): X509CRL? = waitAndRun { crlRetrieval(DOORMAN_CRL_ISSUER).getWithDefaultTimeout()!!.crl }

/** True when [crl] lists a certificate of one of the node's identity chains. */
private fun NodeInfo.isRevokedBy(crl: X509CRL): Boolean {
    val revoked = crl.revokedCertificates.orEmpty().map { it.serialNumber }.toSet()
    return legalIdentitiesAndCerts.any { identity -> identity.certPath.certificates.any { (it as X509Certificate).serialNumber in revoked } }
}
