package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.SignedNodeInfo
import java.util.UUID

/**
 * Published node infos. The newest one stored for an identity key (the first legal identity's) is
 * that node's current one and keeps the private network of the one it replaces.
 */
interface NodeInfoStorage {
    /** Stores the node info as current and returns its hash (the hash of its raw bytes). */
    fun putNodeInfo(signedNodeInfo: SignedNodeInfo): SecureHash

    fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo?

    /** Hashes of the current node infos, public ones and private ones by network id. */
    fun getNodeInfoHashes(): NodeInfoHashes

    /** Puts the node into a private network, or back into the public one when null; throws for an unknown network. */
    fun setPrivateNetwork(nodeInfoHash: SecureHash, networkId: UUID?)
}
