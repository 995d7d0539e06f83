package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkMapEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkParametersEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.ParametersUpdateEntity
import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * The current signed network maps: the public one (null when none was saved) and the private ones by
 * network id.
 */
data class NetworkMaps(val publicNetworkMap: NetworkMapEntity?, val privateNetworkMaps: Map<String, NetworkMapEntity>)

/**
 * Signed network maps, network parameters and parameters updates, plus the node info reads the map
 * building needs.
 */
interface NetworkMapStorage {
    fun getNetworkMaps(): NetworkMaps

    /** Saves the map as the current one of network [networkId] (null: the public network). */
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>)

    /** The parameters the current public network map points at, or null. */
    fun getCurrentNetworkParameters(): NetworkParametersEntity?

    /** The most recently saved parameters, or null. */
    fun getLatestNetworkParameters(): NetworkParametersEntity?

    fun getNetworkParameters(parametersHash: SecureHash): NetworkParametersEntity?

    /**
     * Saves the parameters (saving them again adds or replaces the signature) and returns their hash.
     * When current parameters exist and these differ, a parameters update to them is recorded once.
     */
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): SecureHash

    /** The newest parameters update, unless the current public map already points at its parameters. */
    fun getCurrentParametersUpdate(): ParametersUpdateEntity?

    /** Sets the flag day of the update with this id; throws for an unknown id. */
    fun switchFlagDay(updateId: Long)

    /** As [NodeInfoStorage.getNodeInfoHashes]. */
    fun getNodeInfoHashes(): NodeInfoHashes

    /** As [NodeInfoStorage.getNodeInfo]. */
    fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo?
}
