package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkParametersEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.ParametersUpdateEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.nodeapi.internal.network.NetworkMap

/** The node info hashes, network maps and parameters the network map signer reads and stores, backed by the storage. */
class StorageNetworkMapRepository(private val networkMapStorage: NetworkMapStorage) {
    fun getNodeInfoHashes(): NodeInfoHashes = networkMapStorage.getNodeInfoHashes()

    fun getNetworkMaps(): NetworkMapsData = networkMapStorage.getNetworkMaps().toNetworkMapsData()

    /** The current parameters, else the latest stored ones. */
    fun getNetworkParameters(): NetworkParametersEntity? =
            networkMapStorage.getCurrentNetworkParameters() ?: networkMapStorage.getLatestNetworkParameters()

    fun getNetworkParameters(hash: SecureHash): NetworkParametersEntity? = networkMapStorage.getNetworkParameters(hash)

    fun getParametersUpdate(): ParametersUpdateEntity? = networkMapStorage.getCurrentParametersUpdate()

    /** Adds [signature] to the stored parameters. */
    fun signNetworkParameters(parameters: NetworkParametersEntity, signature: DigitalSignatureWithCert) {
        networkMapStorage.saveNetworkParameters(parameters.networkParameters, signature)
    }

    fun saveNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) =
            networkMapStorage.saveNewNetworkMap(networkId, signedNetworkMap)
}
