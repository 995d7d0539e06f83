/*
 * End-to-end tests of the network map service, each started through the command line on its own
 * file-based H2 database and driven over HTTP and the socket clients. The fixture has a root, plus
 * a doorman CA and a network map signer both issued by the root. The signer's key is stored where
 * the config points. Nodes get a node CA under the doorman CA and an identity under that. The
 * tests cover publishing and fetching, auto-enrolment against a running doorman, revocation
 * filtering with a live revocation server, and the requests of the map socket client.
 */
package com.r3.corda.networkmanage.networkmap

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.certificationRequest
import com.r3.corda.networkmanage.common.DOORMAN_CRL_ISSUER
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.doorman.NetworkManagementServerCommand
import com.r3.corda.networkmanage.persistence.testDatabase
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.getWithDefaultTimeout
import com.r3.corda.networkmanage.protocol.networkmap.client.NetworkMapServiceClient
import com.r3.corda.networkmanage.protocol.revocation.server.RevocationSocketServer
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.DoormanSchemaV1
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateRevocationListStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.corda.networkmanage.writeKeyStore
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import com.r3.ezm.core.sockets.client.NSSocketMessagePromise
import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.sign
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.internal.CertRole
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit.SECONDS

class NetworkMapTest {
    @TempDir
    lateinit var dir: Path

    private val root = TestCertificate("CN=Root, O=Example, L=London, C=GB")
    private val doormanCa = TestCertificate("CN=Doorman, O=Example, L=London, C=GB", root, CertRole.DOORMAN_CA)
    private val mapSigner = TestCertificate("CN=Network Map, O=Example, L=London, C=GB", root, CertRole.NETWORK_MAP)
    /**
     * The file written in start carries the same values, so parameters fetched from the server can
     * be compared with this object.
     */
    private val parameters = NetworkParameters(1, Instant.parse("2024-01-01T00:00:00Z"), 1)

    /** A node with a node CA issued by the doorman CA and a legal identity issued by that. */
    private inner class Node(organisation: String, platformVersion: Int = 4, signedByOtherKey: Boolean = false) {
        val name = "O=$organisation, L=London, C=GB"
        // The auto-enrolment test builds its CSR from this key pair and name.
        val ca = TestCertificate(name, doormanCa, CertRole.NODE_CA)
        private val identity = TestCertificate(name, ca, CertRole.LEGAL_IDENTITY)
        // One address, the identity's full chain as a cert path, the platform version and serial
        // 1. It is serialized once, so the hash and the signature cover the same bytes.
        private val raw = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)),
                listOf(PartyAndCertificate(X509Utilities.buildCertPath(identity.chain))), platformVersion, 1).serialize()
        val hash = raw.hash
        // With signedByOtherKey, a fresh key signs, so the signature does not match the identity
        // and publishing is refused with 403.
        val bytes = SignedNodeInfo(raw, listOf((if (signedByOtherKey) X509Utilities.generateKeyPair() else identity.keys).private.sign(raw.bytes))).serialize().bytes
        // The acknowledgement is the parameters hash, signed with the identity's key and
        // certificate.
        fun ack(parametersHash: SecureHash) = identity.sign(parametersHash).serialize().bytes
    }

    /**
     * The port is free when checked but released again before the server binds it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Without reconnect, a lost or refused connection is not retried by the client.
     */
    private val noReconnect = SocketConfig(reconnect = false)

    /**
     * Waits with the default timeout and requires a non-null answer.
     */
    private val <T> NSSocketMessagePromise<T>.answer: T get() = getWithDefaultTimeout()!!

    /**
     * Blocks up to ten seconds for the connection, so the first request is not refused for lack of
     * a channel.
     */
    private fun <C : NSNettyClient> C.connected() = apply { connect(); waitForConnection().get(10, SECONDS) }

    /**
     * Signs maps with the key stored under the alias networkmap in the store that start writes.
     * The short interval keeps the polling waits short.
     */
    private val signer get() = "localSigner { keyStore { file = \"$dir/certificates.p12\", password = password }, keyAlias = networkmap, keyPassword = password, signInterval = 200 }"

    /** Starts a server as the start command does, on a config file with [services]; a network map gets [parameters] stored first. */
    private fun start(name: String, services: String): NetworkManagementServer {
        // Rewritten on each start, so a second server in the same test reads the same key.
        writeKeyStore(dir.resolve("certificates.p12"), "password", mapOf("networkmap" to mapSigner.entry))
        val parametersFile = dir.resolve("parameters.conf").toFile().apply { writeText("minimumPlatformVersion = 1\nmodifiedTime = \"${parameters.modifiedTime}\"\nepoch = 1") }
        val configFile = dir.resolve("$name.conf").toFile()
        configFile.writeText("""
            address = "localhost:0"
            dataSourceProperties { dataSourceClassName = "org.h2.jdbcx.JdbcDataSource", dataSource.url = "jdbc:h2:file:$dir/$name" }
            certificatesStoreFile = "$dir/certificates.p12"
            certificatesStorePassword = password
            $services
        """.trimIndent())
        // Only a start whose services mention networkMap passes the parameters file.
        val flags = if ("networkMap" in services) arrayOf("--network-parameters", parametersFile.path) else emptyArray()
        return NetworkManagementServerCommand().also { CommandLine(it).parseArgs("--config-file", configFile.path, "--ignore-migration", *flags) }.startServer()
    }

    /** GET, or POST when [body] is given; the answer's code and body. */
    private fun NetworkManagementServer.http(path: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Pair<Int, ByteArray> {
        val connection = URL("http://$hostAndPort/$path").openConnection() as HttpURLConnection
        // Headers are set before the body is written, since writing the output stream sends the
        // request.
        headers.forEach(connection::setRequestProperty)
        body?.let {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { out -> out.write(it) }
        }
        val code = connection.responseCode
        // errorStream is null when there is no error body, and that becomes an empty array.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.readBytes() ?: ByteArray(0))
    }

    private fun NetworkManagementServer.publish(node: Node) = http("network-map/publish", node.bytes).first

    /** The signed map at [path], checked to be signed by the network map certificate. */
    private fun NetworkManagementServer.map(path: String = "network-map"): NetworkMap? {
        val (code, bytes) = http(path)
        // The signature must come from the network map certificate before verified returns the
        // map. Any code other than 200 gives null, so eventually keeps polling.
        return if (code != 200) null else bytes.deserialize<SignedDataWithCert<NetworkMap>>().also { assertEquals(mapSigner.certificate, it.sig.by) }.verified()
    }

    private fun <T : Any> eventually(check: () -> T?): T {
        // At most 100 checks 100 ms apart; the first non-null result ends the wait.
        repeat(100) { check()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("Condition not met in time")
    }

    @Test
    fun `publish and fetch the map, node info and parameters, bad signature and old platform refused`() {
        // Minimum platform version is 4 here, so the node with version 3 is refused with 400 and
        // the exact message checked below.
        start("nm", "networkMap { ezmListener { port = 0 }, versionInfoValidation { minimumPlatformVersion = 4 }, $signer }").use { server ->
            val node = Node("Bank A")
            assertEquals(200, server.publish(node))
            // A valid chain with a signature from another key is refused with 403.
            assertEquals(403, server.publish(Node("Bank B", signedByOtherKey = true)))
            val (oldCode, oldMessage) = server.http("network-map/publish", Node("Bank C", platformVersion = 3).bytes)
            assertEquals(400 to "Platform version 3 is below the minimum platform version 4.", oldCode to String(oldMessage))

            // Maps are signed on the signer's interval, so the test waits until one lists the
            // node.
            val map = eventually { server.map()?.takeIf { it.nodeInfoHashes.isNotEmpty() } }
            assertEquals(listOf(node.hash), map.nodeInfoHashes)
            assertEquals(node.hash, server.http("network-map/node-info/${node.hash}").second.deserialize<SignedNodeInfo>().raw.hash)
            val signedParameters = server.http("network-map/network-parameters/${map.networkParameterHash}").second.deserialize<SignedDataWithCert<NetworkParameters>>()
            assertEquals(parameters, signedParameters.verified())
            // Acknowledges the current parameters hash with the node's signature.
            assertEquals(200, server.http("network-map/ack-parameters", node.ack(map.networkParameterHash)).first)
            // An unknown node info hash and an unknown private network both answer 404.
            assertEquals(404, server.http("network-map/node-info/${SecureHash.sha256(ByteArray(1))}").first)
            assertEquals(404, server.http("network-map/${UUID.randomUUID()}").first)
        }
    }

    @Test
    fun `auto-enrolment puts a node into the private network it registered into`() {
        // The doorman's socket port must be known in advance, because the network map config
        // points at it.
        val doormanPort = freePort()
        start("doorman", "doorman { updateInterval = 60000, ezmListener { port = $doormanPort } }").use { doorman ->
            val network = UUID.randomUUID()
            // The private network is created over the doorman socket before the node registers
            // into it.
            DoormanServiceClient("localhost", doormanPort, noReconnect).connected().use {
                assertNull(it.newPrivateNetwork(network, "Club", true).answer.errorMessage)
            }
            val node = Node("Bank A")
            // The CSR uses the node's own name and node CA keys, so the node published later is
            // the one the doorman registered.
            val csr = certificationRequest(node.name, node.ca.keys)
            // The Private-Network-Map header registers the request into the new network.
            val headers = mapOf("Platform-Version" to "4", "Client-Version" to "1.0", "Private-Network-Map" to "$network")
            assertEquals(200, doorman.http("certificate", csr.encoded, headers).first)

            // Auto-enrolment is pointed at the running doorman through its socket port.
            start("nm", "networkMap { ezmListener { port = 0 }, privateNetworkAutoEnrolment = true, doorman { host = localhost, port = $doormanPort }, $signer }").use { server ->
                assertEquals(400, server.publish(Node("Bank B"))) // never registered with the doorman
                assertEquals(200, server.publish(node))
                // The node appears in the private network's map.
                assertEquals(listOf(node.hash), eventually { server.map("network-map/$network") }.nodeInfoHashes)
                // It also stays out of the public map, which must be seen with an empty hash list.
                eventually { server.map()?.takeIf { it.nodeInfoHashes.isEmpty() } }
            }
        }
    }

    @Test
    fun `the node info hashes for an outside signer leave out a node whose certificate the revocation service lists`() {
        // One port for the revocation socket server and one for the network map's own socket
        // listener.
        val (revocationPort, port) = freePort() to freePort()
        // The revocation server and this test share one database, so a CRL saved here is what the
        // server has.
        val database = testDatabase(DoormanSchemaV1)
        val crlStorage = PersistentCertificateRevocationListStorage(database)
        RevocationSocketServer(revocationPort, crlStorage, PersistentCertificateRevocationRequestStorage(database), noReconnect).use { revocation ->
            revocation.start()
            // checkRevocation is on and points at the revocation server started above.
            start("nm", "networkMap { ezmListener { port = $port }, checkRevocation = true, revocation { host = localhost, port = $revocationPort } }").use { server ->
                val (good, revoked) = Node("Bank A") to Node("Bank B")
                assertEquals(200, server.publish(good))
                assertEquals(200, server.publish(revoked))
                // Before any CRL is saved, both published nodes are listed.
                NetworkMapServiceClient("localhost", port, noReconnect).connected().use { client ->
                    assertEquals(setOf(good.hash, revoked.hash), client.nodeInfoHashesRetrieval().answer.nodeInfoHashes.publicNodeInfoHashes.toSet())
                    // A CRL under the doorman CA's name and key, listing the revoked node's CA
                    // certificate by serial number.
                    val crl = X509v2CRLBuilder(X500Name.getInstance(doormanCa.certificate.subjectX500Principal.encoded), Date())
                            .addCRLEntry(revoked.ca.certificate.serialNumber, Date(), CRLReason.keyCompromise)
                            .build(X509Utilities.contentSigner(doormanCa.keys.private))
                    // Saved under the doorman CRL issuer. The next retrieval leaves the revoked
                    // node's hash out.
                    crlStorage.saveCertificateRevocationList(JcaX509CRLConverter().getCRL(crl), DOORMAN_CRL_ISSUER, "test", Instant.now())
                    assertEquals(listOf(good.hash), client.nodeInfoHashesRetrieval().answer.nodeInfoHashes.publicNodeInfoHashes)
                }
            }
        }
        // Closed only after the revocation server and the map server have been closed by their use
        // blocks.
        database.close()
    }

    @Test
    fun `each socket request is answered`() {
        val port = freePort()
        start("nm", "networkMap { ezmListener { port = $port } }").use { server ->
            val node = Node("Bank A")
            assertEquals(200, server.publish(node))
            NetworkMapServiceClient("localhost", port, noReconnect).connected().use { client ->
                assertEquals(listOf(node.hash), client.nodeInfoHashesRetrieval().answer.nodeInfoHashes.publicNodeInfoHashes)
                // The latest parameters are the ones stored at start.
                val latest = client.latestNetworkParametersRetrieval().answer.networkParameters!!
                assertEquals(parameters, latest.networkParameters)
                // A map signed by the map key, holding the node's hash, the latest parameters hash
                // and no parameters update.
                val signedMap = mapSigner.sign(NetworkMap(listOf(node.hash), latest.hash, null))
                // Saved with a null first argument; the retrieval below finds it as the public
                // map.
                assertNull(client.saveNewNetworkMap(null, signedMap).answer.errorMessage)
                assertEquals(signedMap.raw, client.networkMapsRetrieval().answer.networkMaps.publicNetworkMap!!.raw)

                val newParameters = NetworkParameters(4, Instant.now(), 2)
                // Saved first without a signature, then again with one; both calls must succeed.
                assertNull(client.saveNetworkParameters(newParameters, null).answer.errorMessage)
                val signature = mapSigner.sign(newParameters).sig
                assertNull(client.saveNetworkParameters(newParameters, signature).answer.errorMessage)
                // The new parameters give a pending update whose hash is the SHA-256 of their
                // serialized bytes.
                val update = client.currentParametersUpdateRetrieval().answer.parametersUpdate!!
                assertEquals(SecureHash.sha256(newParameters.serialize().bytes), update.newParametersHash)
                // A flag day for an id other than the update's is answered with an error, and the
                // matching id is accepted.
                assertNotNull(client.switchFlagDay(update.id + 1000).answer.errorMessage)
                assertNull(client.switchFlagDay(update.id).answer.errorMessage)
                // The ping only has to be answered within the default timeout.
                client.pingServer().answer
            }
        }
    }
}
