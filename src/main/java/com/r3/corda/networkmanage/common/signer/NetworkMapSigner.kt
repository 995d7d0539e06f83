package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.sockets.StorageNetworkMapRepository
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.signWithCert
import net.corda.nodeapi.internal.network.NetworkMap
import net.corda.nodeapi.internal.network.ParametersUpdate
import org.slf4j.Logger

/**
 * Signs the network parameters the maps point at when they are unsigned, and the public and private network maps when they changed.
 */
class NetworkMapSigner(private val repository: StorageNetworkMapRepository,
                       private val signer: Signer,
                       private val logger: Logger) {
    fun signNetworkMaps() {
        val parameters = repository.getNetworkParameters() ?: return logger.warn("No network parameters stored, no network map signed.")
        val update = repository.getParametersUpdate()
        // On the flag day the maps switch to the update's parameters; until then they announce the update.
        val parametersHash = if (update?.flagDay == true) update.newParametersHash else parameters.hash
        val parametersUpdate = update?.takeUnless { it.flagDay }?.let { ParametersUpdate(it.newParametersHash, it.description, it.updateDeadline) }
        listOfNotNull(parameters.hash, update?.newParametersHash).forEach(::signParameters)

        val hashes = repository.getNodeInfoHashes()
        val maps = repository.getNetworkMaps()
        // A private network whose nodes have all gone still gets its (now empty) map updated.
        val networks = (hashes.privateNodeInfoHashes.keys + maps.privateNetworkMaps.keys)
                .associateWith<String?, List<SecureHash>> { hashes.privateNodeInfoHashes[it].orEmpty() } + (null to hashes.publicNodeInfoHashes)
        networks.forEach { (networkId, nodeInfoHashes) ->
            val networkMap = NetworkMap(nodeInfoHashes.sortedBy { it.toString() }, parametersHash, parametersUpdate)
            val current = if (networkId == null) maps.publicNetworkMap else maps.privateNetworkMaps[networkId]
            if (current?.raw?.deserialize() != networkMap) {
                repository.saveNetworkMap(networkId, networkMap.signWithCert { signer.sign(it.bytes) })
                logger.info("Signed the ${networkId ?: "public"} network map: ${nodeInfoHashes.size} node infos, parameters $parametersHash.")
            }
        }
    }

    private fun signParameters(hash: SecureHash) {
        val parameters = repository.getNetworkParameters(hash)?.takeIf { it.signature == null } ?: return
        repository.signNetworkParameters(parameters, signer.sign(parameters.parametersBytes))
        logger.info("Signed network parameters $hash.")
    }
}
