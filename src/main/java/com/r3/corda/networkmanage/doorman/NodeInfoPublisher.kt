package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapStorage
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.getWithDefaultTimeout
import com.r3.corda.networkmanage.protocol.waitAndRun
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.CertRole
import net.corda.core.node.NodeInfo
import net.corda.nodeapi.internal.SignedNodeInfo
import java.security.cert.X509Certificate
import java.util.UUID

/**
 * Stores published node infos; with a [doormanClient], enrols each node into the private network its doorman request named.
 */
class NodeInfoPublisher(private val pnmStorage: PrivateNetworkMapStorage,
                        private val nodeInfoStorage: NodeInfoStorage,
                        private val doormanClient: DoormanServiceClient?) {
    /** Stores [signedNodeInfo] (already checked, [nodeInfo] its content); throws IllegalArgumentException when the doorman does not know the node. */
    fun publish(signedNodeInfo: SignedNodeInfo, nodeInfo: NodeInfo) {
        if (doormanClient == null) {
            nodeInfoStorage.putNodeInfo(signedNodeInfo)
            return
        }
        val networkId = registeredNetwork(doormanClient, nodeInfo)
        networkId?.let { pnmStorage.getPrivateNetworkMapInfo(it) ?: pnmStorage.newPrivateNetwork(it, it.toString(), true) }
        nodeInfoStorage.setPrivateNetwork(nodeInfoStorage.putNodeInfo(signedNodeInfo), networkId)
    }

    /** The private network (null: the public one) the doorman holds for the node CA key of the node's first identity. */
    private fun registeredNetwork(client: DoormanServiceClient, nodeInfo: NodeInfo): UUID? {
        val identity = nodeInfo.legalIdentitiesAndCerts.first()
        val nodeCaKey = identity.certPath.certificates.map { it as X509Certificate }
                .firstOrNull { CertRole.extract(it) == CertRole.NODE_CA }?.publicKey ?: identity.owningKey
        val mapping = client.waitAndRun { client.getPrivateNetworkMapping(SecureHash.sha256(nodeCaKey.encoded)).getWithDefaultTimeout()!! }
        mapping.errorMessage?.let { throw IllegalArgumentException("Node not enrolled: $it") }
        return mapping.privateNetworkId
    }
}
