/*
 * Defines serializable snapshots of network map state (signed maps, parameters, parameter updates
 * and node info hashes) and converters into them from persistence types. The @CordaSerializable
 * annotation lets Corda's serialization carry these classes. The extension functions at the end
 * copy fields out of NetworkMaps, NetworkParametersEntity and ParametersUpdateEntity, so callers
 * pass plain data rather than entities.
 */
package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.common.persistence.NetworkMaps
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkParametersEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.ParametersUpdateEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.CordaSerializable
import net.corda.nodeapi.internal.network.NetworkMap
import java.time.Instant

/** The current signed network maps: the public one (or null) and the private ones by network id. */
@CordaSerializable
data class NetworkMapsData(val publicNetworkMap: SignedDataWithCert<NetworkMap>?,
                           val privateNetworkMaps: Map<String, SignedDataWithCert<NetworkMap>>)

/**
 * A null signature marks parameters that are stored but not yet signed.
 */
@CordaSerializable
data class NetworkParametersData(val hash: SecureHash,
                                 val networkParameters: NetworkParameters,
                                 val signature: DigitalSignatureWithCert?)

@CordaSerializable
data class ParametersUpdateData(val id: Long,
                                val newParametersHash: SecureHash,
                                val description: String,
                                val updateDeadline: Instant,
                                val flagDay: Boolean)

/** Hashes of the current node infos: public ones, and private ones by network id. */
@CordaSerializable
data class NodeInfoHashes(val publicNodeInfoHashes: List<SecureHash>,
                          val privateNodeInfoHashes: Map<String, List<SecureHash>>)

/**
 * Private maps keep their network id keys, and only the signed map is taken from each entry.
 */
fun NetworkMaps.toNetworkMapsData() = NetworkMapsData(publicNetworkMap?.signedNetworkMap,
        privateNetworkMaps.mapValues { it.value.signedNetworkMap })

fun NetworkParametersEntity.toNetworkParametersData() = NetworkParametersData(hash, networkParameters, signature)

/**
 * id!! throws NullPointerException when the entity's id is null.
 */
fun ParametersUpdateEntity.toParametersUpdateData() = ParametersUpdateData(id!!, newParametersHash, description, updateDeadline, flagDay)
