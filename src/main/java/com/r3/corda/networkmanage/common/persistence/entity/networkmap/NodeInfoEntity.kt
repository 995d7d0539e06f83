/*
 * JPA row for a published signed node info, with its identity key hash as indexed text for finding
 * a node's earlier entries. isCurrent starts true for a new row, and a null private network means
 * the node is in the public network. hash and signedNodeInfo are derived anew on each read.
 */
package com.r3.corda.networkmanage.common.persistence.entity.networkmap

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.nodeapi.internal.SignedNodeInfo
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.JoinColumn
import javax.persistence.Lob
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A published signed node info, keyed by the hash of its raw node info. Only the newest one per
 * identity key is current.
 */
@Entity
@Table(name = "node_info", indexes = [Index(name = "node_info_identity_key_idx", columnList = "identity_key_hash")])
class NodeInfoEntity(
        @Id
        @Column(name = "node_info_hash", length = 64)
        var hashValue: String = "",

        @Column(name = "identity_key_hash", length = 64, nullable = false)
        var identityKeyHash: String = "",

        @Lob
        @Column(name = "signed_node_info_bytes", nullable = false)
        var signedNodeInfoBytes: ByteArray = ByteArray(0),

        @Column(name = "is_current", nullable = false)
        var isCurrent: Boolean = true,

        @ManyToOne
        @JoinColumn(name = "private_network")
        var privateNetwork: PrivateNetworkEntity? = null,

        @Column(name = "published_at", nullable = false)
        var publishedAt: Instant = Instant.now()
) {
    /**
     * The row key text parsed as a SecureHash; malformed text throws.
     */
    val hash: SecureHash get() = SecureHash.parse(hashValue)
    /**
     * Deserializes the stored bytes on each access; a caller needing the node info repeatedly
     * should keep the result.
     */
    val signedNodeInfo: SignedNodeInfo get() = signedNodeInfoBytes.deserialize()
}
