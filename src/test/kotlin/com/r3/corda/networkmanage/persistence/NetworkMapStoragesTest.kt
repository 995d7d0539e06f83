/*
 * Tests the network-map side storages on an in-memory database. Network parameters become current
 * only when a signed copy is the one a public network map points to. Node infos are listed by
 * hash, and a higher serial for the same node key takes the place of the older one in that
 * listing. signer signs maps and parameters. signedNodeInfo makes node infos signed with the
 * node's own key, so two infos share an identity when they share a key pair.
 */
package com.r3.corda.networkmanage.persistence

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.NetworkMapSchemaV1
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNetworkMapStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNodeInfoStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.sign
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.serialize
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.security.KeyPair
import java.time.Instant
import java.util.UUID
import javax.security.auth.x500.X500Principal

class NetworkMapStoragesTest {
    private val database = testDatabase(NetworkMapSchemaV1)
    private val storage = PersistentNetworkMapStorage(database)
    private val signer = TestCertificate("O=Map, L=London, C=GB")

    @AfterEach
    fun close() = database.close()

    /**
     * Saves with a null first argument, which the parameters test treats as the public map. The
     * map lists no nodes and only names parametersHash.
     */
    private fun publicMap(parametersHash: SecureHash) =
            storage.saveNewNetworkMap(null, signer.sign(NetworkMap(emptyList(), parametersHash, null)))

    /**
     * The node's identity is a single self-signed certificate for its key pair. The address and
     * platform version are fixed, so only the key and serial differ between infos.
     */
    private fun signedNodeInfo(nodeKeys: KeyPair, serial: Long): SignedNodeInfo {
        val nodeCertificate = X509Utilities.createSelfSignedCACertificate(X500Principal("O=Node, L=Paris, C=FR"), nodeKeys)
        val raw = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)),
                listOf(PartyAndCertificate(X509Utilities.buildCertPath(listOf(nodeCertificate)))), 1, serial).serialize()
        // The raw serialized bytes are signed with the node's private key, one signature for its
        // one identity.
        return SignedNodeInfo(raw, listOf(nodeKeys.private.sign(raw.bytes)))
    }

    @Test
    fun `network parameters become current once signed and in the public map`() {
        val first = NetworkParameters(1, Instant.now(), 1)
        // Saved without a signature, the parameters get a hash but are not yet current.
        val firstHash = storage.saveNetworkParameters(first, null)
        assertNull(storage.getCurrentNetworkParameters())
        // Saving the same parameters again with a signature must leave the latest parameters under
        // the same hash, now signed.
        storage.saveNetworkParameters(first, signer.sign(first).sig)
        assertEquals(firstHash to true, storage.getLatestNetworkParameters()!!.run { hash to (signature != null) })
        // Only once a public map names the hash do the parameters become current. No update was
        // scheduled, so there is no current parameters update.
        publicMap(firstHash)
        assertEquals(first, storage.getCurrentNetworkParameters()!!.networkParameters)
        assertNull(storage.getCurrentParametersUpdate())
    }

    @Test
    fun `a newer node info replaces the old one and keeps its private network`() {
        val nodeInfoStorage = PersistentNodeInfoStorage(database)
        val network = UUID.randomUUID()
        // The private network is created first so the old node info can be assigned to it.
        PersistentPrivateNetworkMapStorage(database).newPrivateNetwork(network, "private", true)
        val nodeKeys = X509Utilities.generateKeyPair()
        val old = nodeInfoStorage.putNodeInfo(signedNodeInfo(nodeKeys, 1))
        nodeInfoStorage.setPrivateNetwork(old, network)
        // Same key, serial 2. The listing must show only this hash under the network, not the old
        // one, so the network assignment carries over to the newer info.
        val new = nodeInfoStorage.putNodeInfo(signedNodeInfo(nodeKeys, 2))
        // A different key, so this info stands alone and, having no network, appears in the public
        // list.
        val other = nodeInfoStorage.putNodeInfo(signedNodeInfo(X509Utilities.generateKeyPair(), 1))
        assertEquals(NodeInfoHashes(listOf(other), mapOf(network.toString() to listOf(new))), storage.getNodeInfoHashes())
        // Replaced in the listing but still stored, so the old info can be fetched by its hash.
        assertNotNull(storage.getNodeInfo(old))
    }
}
