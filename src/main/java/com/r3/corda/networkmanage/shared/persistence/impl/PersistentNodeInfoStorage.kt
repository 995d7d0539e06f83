/*
 * Stores signed node infos keyed by the hash of their raw bytes. Each put marks the earlier
 * current entries with the same identity key hash as not current and makes the new entry current.
 * It carries their private network over, so a node that registers again keeps its membership. Hash
 * listings include only current entries, split into public ones and ones grouped by private
 * network id.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.common.persistence.InvalidPNMException
import com.r3.corda.networkmanage.common.persistence.NodeInfoStorage
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.NodeInfoEntity
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.PrivateNetworkEntity
import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseTransaction
import java.util.UUID

class PersistentNodeInfoStorage(private val database: CordaPersistence) : NodeInfoStorage {
    override fun putNodeInfo(signedNodeInfo: SignedNodeInfo): SecureHash = database.transaction {
        val hash = signedNodeInfo.raw.hash
        // Only the first legal identity's key identifies the node, and its SHA-256 links
        // successive infos of the same node.
        val identityKey = signedNodeInfo.raw.deserialize().legalIdentitiesAndCerts.first().owningKey
        val identityKeyHash = SecureHash.sha256(identityKey.encoded).toString()
        val replaced = session.createQuery("from NodeInfoEntity where identityKeyHash = :key and isCurrent = :current", NodeInfoEntity::class.java)
                .setParameter("key", identityKeyHash)
                .setParameter("current", true)
                .resultList
        replaced.forEach { it.isCurrent = false }
        val existing = session.find(NodeInfoEntity::class.java, hash.toString())
        // Membership comes from a replaced current entry first, then from this same info if it was
        // stored before, and otherwise is none.
        val network = replaced.firstOrNull()?.privateNetwork ?: existing?.privateNetwork
        // Putting a known info again reactivates the existing row instead of inserting a second
        // row with the same hash.
        if (existing != null) {
            existing.isCurrent = true
            existing.privateNetwork = network
        } else {
            session.save(NodeInfoEntity(hash.toString(), identityKeyHash, signedNodeInfo.serialize().bytes, true, network))
        }
        hash
    }

    override fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo? = database.transaction {
        session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())?.signedNodeInfo
    }

    override fun getNodeInfoHashes(): NodeInfoHashes = database.transaction {
        val (public, private) = currentNodeInfos().partition { it.privateNetwork == null }
        // Private entries are grouped by network id, and each network lists the hashes of its
        // current node infos.
        NodeInfoHashes(public.map { it.hash }, private.groupBy({ it.privateNetwork!!.id }, { it.hash }))
    }

    override fun setPrivateNetwork(nodeInfoHash: SecureHash, networkId: UUID?) = database.transaction {
        val entity = requireNotNull(session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())) { "Unknown node info $nodeInfoHash" }
        // A null id moves the node back to the public map; an unknown id throws
        // InvalidPNMException.
        entity.privateNetwork = networkId?.let { session.find(PrivateNetworkEntity::class.java, it.toString()) ?: throw InvalidPNMException(it) }
    }

    private fun DatabaseTransaction.currentNodeInfos(): List<NodeInfoEntity> =
            session.createQuery("from NodeInfoEntity where isCurrent = :current", NodeInfoEntity::class.java)
                    .setParameter("current", true)
                    .resultList
}
