/*
 * Stores signed network maps and network parameters and works out which of them are current. The
 * current public map is the newest map row without a network id. The current parameters are the
 * ones whose hash that map carries, so parameters become current only when a map naming them is
 * saved. Saving new parameters while a current set exists also creates a parameters-update row.
 * getCurrentParametersUpdate reports the newest such update until a public map carrying its hash
 * is saved. Node-info reads go to the store's own PersistentNodeInfoStorage on the same database.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.NetworkMaps
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkMapEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NetworkParametersEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.ParametersUpdateEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseTransaction
import java.time.Instant

class PersistentNetworkMapStorage(private val database: CordaPersistence) : NetworkMapStorage {
    private val nodeInfoStorage = PersistentNodeInfoStorage(database)

    override fun getNodeInfoHashes() = nodeInfoStorage.getNodeInfoHashes()

    override fun getNodeInfo(nodeInfoHash: SecureHash) = nodeInfoStorage.getNodeInfo(nodeInfoHash)

    override fun getNetworkMaps(): NetworkMaps = database.transaction {
        // Takes the newest row per networkId, and the null group is the public map. For example,
        // rows 1 (public), 2 (A) and 3 (public) yield 3 and 2.
        val maps = session.createQuery("from NetworkMapEntity where id in (select max(id) from NetworkMapEntity group by networkId)",
                NetworkMapEntity::class.java).resultList
        // With no public map the first field is null. Private maps are keyed by their network id.
        NetworkMaps(maps.firstOrNull { it.networkId == null }, maps.filter { it.networkId != null }.associateBy { it.networkId!! })
    }

    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) = database.transaction {
        // The parameters hash is copied out of the signed map into its own column, which
        // currentParameters and getCurrentParametersUpdate query.
        val parametersHash = signedNetworkMap.raw.deserialize().networkParameterHash
        session.save(NetworkMapEntity(networkId = networkId,
                signedNetworkMapBytes = signedNetworkMap.serialize().bytes,
                networkParametersHash = parametersHash.toString()))
        Unit
    }

    override fun getCurrentNetworkParameters(): NetworkParametersEntity? = database.transaction { currentParameters() }

    override fun getLatestNetworkParameters(): NetworkParametersEntity? = database.transaction {
        session.createQuery("from NetworkParametersEntity order by id desc", NetworkParametersEntity::class.java)
                .setMaxResults(1).resultList.firstOrNull()
    }

    override fun getNetworkParameters(parametersHash: SecureHash): NetworkParametersEntity? = database.transaction {
        parameters(parametersHash.toString())
    }

    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): SecureHash = database.transaction {
        val bytes = networkParameters.serialize().bytes
        val hash = SecureHash.sha256(bytes)
        // Parameters are identified by the SHA-256 of their serialised bytes, so saving identical
        // parameters again finds the existing row.
        val existing = parameters(hash.toString())
        if (existing != null) {
            // For an existing row, only a non-null signature is applied, and it replaces any
            // earlier one. A null signature changes nothing.
            signature?.let { existing.signatureBytes = it.serialize().bytes }
        } else {
            // The current parameters are read before the new row is saved. With no public map
            // published yet there is nothing current, so the first parameters create no update
            // row.
            val current = currentParameters()
            session.save(NetworkParametersEntity(hashValue = hash.toString(), parametersBytes = bytes, signatureBytes = signature?.serialize()?.bytes))
            if (current != null) {
                session.save(ParametersUpdateEntity(newParametersHashValue = hash.toString(), description = "", updateDeadline = Instant.now()))
            }
        }
        hash
    }

    override fun getCurrentParametersUpdate(): ParametersUpdateEntity? = database.transaction {
        val update = session.createQuery("from ParametersUpdateEntity order by id desc", ParametersUpdateEntity::class.java)
                .setMaxResults(1).resultList.firstOrNull()
        // An update whose hash the current public map already carries counts as finished, and null
        // is returned.
        update?.takeIf { it.newParametersHashValue != currentPublicMap()?.networkParametersHash }
    }

    override fun switchFlagDay(updateId: Long) = database.transaction {
        // An unknown id throws IllegalArgumentException.
        val update = requireNotNull(session.find(ParametersUpdateEntity::class.java, updateId)) { "Unknown parameters update $updateId" }
        update.flagDay = true
    }

    private fun DatabaseTransaction.currentPublicMap(): NetworkMapEntity? =
            session.createQuery("from NetworkMapEntity where networkId is null order by id desc", NetworkMapEntity::class.java)
                    .setMaxResults(1).resultList.firstOrNull()

    private fun DatabaseTransaction.currentParameters(): NetworkParametersEntity? =
            currentPublicMap()?.let { parameters(it.networkParametersHash) }

    private fun DatabaseTransaction.parameters(hash: String): NetworkParametersEntity? =
            session.createQuery("from NetworkParametersEntity where hashValue = :hash", NetworkParametersEntity::class.java)
                    .setParameter("hash", hash).resultList.firstOrNull()
}
