package com.r3.corda.networkmanage.persistence

import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.NetworkMapSchemaV1
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNetworkMapStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNodeInfoStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.sign
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.internal.signWithCert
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.KeyPair
import java.time.Instant
import java.util.UUID

class NetworkMapStoragesTest {
    private val database = testDatabase(NetworkMapSchemaV1)
    private val storage = PersistentNetworkMapStorage(database)
    private val keys = X509Utilities.generateKeyPair()
    private val certificate = X509Utilities.createSelfSignedCACertificate(CordaX500Name("Map", "London", "GB").x500Principal, keys)

    @AfterEach
    fun close() = database.close()

    private fun publicMap(parametersHash: SecureHash) =
            storage.saveNewNetworkMap(null, NetworkMap(emptyList(), parametersHash, null).signWithCert(keys.private, certificate))

    private fun signedNodeInfo(nodeKeys: KeyPair, serial: Long): SignedNodeInfo {
        val nodeCertificate = X509Utilities.createSelfSignedCACertificate(CordaX500Name("Node", "Paris", "FR").x500Principal, nodeKeys)
        val raw = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)),
                listOf(PartyAndCertificate(X509Utilities.buildCertPath(listOf(nodeCertificate)))), 1, serial).serialize()
        return SignedNodeInfo(raw, listOf(nodeKeys.private.sign(raw.bytes)))
    }

    @Test
    fun `network parameters, parameters update and flag day`() {
        val first = NetworkParameters(1, Instant.now(), 1)
        val firstHash = storage.saveNetworkParameters(first, null)
        assertNull(storage.getCurrentNetworkParameters())
        storage.saveNetworkParameters(first, first.signWithCert(keys.private, certificate).sig)
        assertEquals(firstHash to true, storage.getLatestNetworkParameters()!!.run { hash to (signature != null) })
        publicMap(firstHash)
        assertEquals(first, storage.getCurrentNetworkParameters()!!.networkParameters)
        assertNull(storage.getCurrentParametersUpdate())

        val secondHash = storage.saveNetworkParameters(first.copy(epoch = 2), null, "epoch 2", Instant.now())
        val update = storage.getCurrentParametersUpdate()!!
        assertEquals(secondHash to false, update.newParametersHash to update.flagDay)
        storage.switchFlagDay(update.id!!)
        assertTrue(storage.getCurrentParametersUpdate()!!.flagDay)
        assertThrows<IllegalArgumentException> { storage.switchFlagDay(update.id!! + 1) }
        publicMap(secondHash)
        assertNull(storage.getCurrentParametersUpdate())
        assertEquals(secondHash, storage.getCurrentNetworkParameters()!!.hash)
        assertEquals(secondHash, storage.getNetworkMaps().publicNetworkMap!!.signedNetworkMap.verified().networkParameterHash)
    }

    @Test
    fun `a newer node info replaces the old one and keeps its private network`() {
        val nodeInfoStorage = PersistentNodeInfoStorage(database)
        val network = UUID.randomUUID()
        PersistentPrivateNetworkMapStorage(database).newPrivateNetwork(network, "private", true)
        val nodeKeys = X509Utilities.generateKeyPair()
        val old = nodeInfoStorage.putNodeInfo(signedNodeInfo(nodeKeys, 1))
        nodeInfoStorage.setPrivateNetwork(old, network)
        val new = nodeInfoStorage.putNodeInfo(signedNodeInfo(nodeKeys, 2))
        val other = nodeInfoStorage.putNodeInfo(signedNodeInfo(X509Utilities.generateKeyPair(), 1))
        assertEquals(NodeInfoHashes(listOf(other), mapOf(network.toString() to listOf(new))), storage.getNodeInfoHashes())
        assertNotNull(storage.getNodeInfo(old))
        assertEquals(2L, nodeInfoStorage.getNodeInfos().privateNodeInfos.getValue(network.toString()).single().serial)
    }
}
