/*
 * Implements the network map shell over the node info and network map storage. Node infos are
 * joined with the network each belongs to. Parameter views combine the stored parameters with any
 * pending update.
 */
package com.r3.corda.networkmanage.doorman.shell

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.common.sockets.toParametersUpdateData
import net.corda.core.crypto.SecureHash

class NetworkMapShellCommandsImpl(private val networkMapStorage: NetworkMapStorage,
                                  private val nodeInfoStorage: NodeInfoStorage,
                                  private val onShutdown: () -> Unit) : NetworkMapShellCommands {
    override fun serviceName() = "NetworkMap"

    override fun shutdown() = onShutdown()

    override fun nodeInfos(): List<NodeInfoSummary> {
        val hashes = nodeInfoStorage.getNodeInfoHashes()
        // Maps each hash to its network: public hashes map to null and private ones to their
        // network id. With +, the right side wins, so a hash that is both public and in network N
        // maps to N.
        val networks: Map<SecureHash, String?> = hashes.publicNodeInfoHashes.associateWith { null } +
                hashes.privateNodeInfoHashes.flatMap { (network, networkHashes) -> networkHashes.map { it to network } }
        // Hashes whose node info is no longer stored are dropped from the listing.
        return networks.mapNotNull { (hash, network) ->
            nodeInfoStorage.getNodeInfo(hash)?.raw?.deserialize()?.let { info ->
                NodeInfoSummary(hash, network, info.legalIdentitiesAndCerts.map { it.name }, info.addresses.map { it.toString() }, info.platformVersion, info.serial)
            }
        }
    }

    override fun networkParameters(): NetworkParametersSummary {
        // Prefers the current parameters, else the latest stored ones; if none are stored, it
        // throws IllegalStateException.
        val parameters = checkNotNull(networkMapStorage.getCurrentNetworkParameters() ?: networkMapStorage.getLatestNetworkParameters()) {
            "No network parameters are stored"
        }
        return NetworkParametersSummary(parameters.hash, parameters.networkParameters, parameters.signature != null,
                networkMapStorage.getCurrentParametersUpdate()?.toParametersUpdateData())
    }

    override fun switchFlagDay(updateId: Long): NetworkParametersSummary {
        networkMapStorage.switchFlagDay(updateId)
        return networkParameters()
    }
}
