/*
 * End-to-end tests of the doorman. Each test starts a NetworkManagementServer on its own in-memory
 * H2 database and a free HTTP port, posts certificate signing requests over HTTP and polls for the
 * outcome. Approval comes from approve-all mode, from the TestPlugin workflow, or from the socket
 * client. Signing is done by a local signer whose store holds a doorman CA issued by the test
 * root, or by a certificate the test issues itself and submits. Issued chains are unzipped and
 * compared with the expected key, role, name or root.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason.REJECTED_BY_USER
import com.r3.corda.networkmanage.api.model.RejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.api.workflow.CsrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.IncompleteRequest
import com.r3.corda.networkmanage.api.workflow.RejectedRequest
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.getWithDefaultTimeout
import com.r3.corda.networkmanage.certificationRequest
import com.r3.corda.networkmanage.writeKeyStore
import com.r3.ezm.core.sockets.SocketConfig
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.CertRole
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import javax.security.auth.x500.X500Principal

class DoormanTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One root per test instance. The doorman CA and the outside-signed certificates hang off it,
     * so returned chains can be validated against it.
     */
    private val root = TestCertificate("CN=Root, O=Example, L=London, C=GB")

    /** Approves requests whose organisation starts with "Good", rejects the others. */
    class TestPlugin(@Suppress("UNUSED_PARAMETER") config: Config) : CsrWorkflowPlugin {
        // Kept in the companion because the server is handed only the plugin class and the test
        // has no handle on the instance. It is a concurrent set because the test reads it while
        // the server may still be adding to it.
        companion object { val done: MutableSet<String> = ConcurrentHashMap.newKeySet() }
        // Holds every request the server announced through createTicket. The approved and rejected
        // lists below are recomputed from it on each read.
        private val tickets = ConcurrentHashMap<String, CertificateSigningRequest>()
        override fun createTicket(request: CertificateSigningRequest) { tickets[request.requestId] = request }
        // approve and reject do nothing here; decisions come only from the two lists below.
        override fun approve(requestId: String, approveBy: String) {}
        override fun reject(requestId: String, rejectedBy: String, rejectedReason: RejectionReason?) {}
        override fun done(request: CertificateSigningRequest) { done += request.requestId }
        // Always empty, so the plugin never reports a request as new.
        override val newRequests: List<IncompleteRequest> get() = emptyList()
        // The decision rests on the organisation prefix of each ticket's legal name, which must be
        // present.
        override val approvedRequests get() = tickets.values.filter { it.legalName!!.organisation.startsWith("Good") }
                .map { IncompleteRequest(it.requestId, "plugin", RequestStatus.APPROVED) }
        // This reason and text are what the rejected request's poll answer is later compared with:
        // "REJECTED_BY_USER: Not on the list".
        override val rejectedRequests get() = tickets.values.filterNot { it.legalName!!.organisation.startsWith("Good") }
                .map { RejectedRequest(it.requestId, "plugin", REJECTED_BY_USER, "Not on the list") }
    }

    /**
     * Each call writes a fresh PKCS#12 store in the temp dir holding the doorman CA key and chain
     * under the alias doormanca. The short sign interval keeps the polling in the tests brief.
     */
    private fun localSigner(): LocalSignerConfig {
        val doormanCa = TestCertificate("CN=Doorman, O=Example, L=London, C=GB", root, CertRole.DOORMAN_CA)
        val store = writeKeyStore(dir.resolve("certificates.p12"), "storepass", mapOf("doormanca" to doormanCa.entry))
        return LocalSignerConfig(LocalKeyStoreConfig(store, "storepass"), "doormanca", "storepass", signInterval = 200)
    }

    /**
     * Returns an already started server. HTTP port 0 and a default socket port of 0 let the system
     * pick free ports. A random database name keeps tests apart, and DB_CLOSE_DELAY=-1 keeps the
     * in-memory database alive between connections. Without a signer, both certificate store
     * settings are null.
     */
    private fun start(approveAll: Boolean, signer: LocalSignerConfig?, socketPort: Int = 0, plugin: Boolean = false) = NetworkManagementServer(
            NetworkManagementServerConfig(NetworkHostAndPort("localhost", 0),
                    Properties().apply {
                        setProperty("dataSourceClassName", "org.h2.jdbcx.JdbcDataSource")
                        setProperty("dataSource.url", "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
                    },
                    certificatesStoreFile = signer?.keyStore?.file, certificatesStorePassword = signer?.keyStore?.password,
                    doorman = DoormanConfig(100, EzmListenerConfig(socketPort), approveAll, VersionInfoValidationConfig(minimumPlatformVersion = 3),
                            if (plugin) WorkflowConfig(TestPlugin::class, ConfigFactory.empty()) else null, signer)),
            DebugCmdLineOptions().apply { ignoreMigration = true }).apply { start() }

    private fun NetworkManagementServer.url(path: String) = URL("http://$hostAndPort/certificate$path")

    /** Posts a request; the answer's code and text. */
    private fun NetworkManagementServer.post(organisation: String, keys: KeyPair = X509Utilities.generateKeyPair(),
                                             platformVersion: Int = 4, network: UUID? = null): Pair<Int, String> {
        val connection = url("").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        // Platform-Version drives the version check: the plugin test posts 2 against a configured
        // minimum of 3 and expects 400.
        connection.setRequestProperty("Platform-Version", "$platformVersion")
        connection.setRequestProperty("Client-Version", "1.0")
        // Sent only when a network is given; the socket test uses it to register the node into a
        // private network.
        network?.let { connection.setRequestProperty("Private-Network-Map", "$it") }
        connection.outputStream.use { it.write(certificationRequest("O=$organisation, L=London, C=GB", keys).encoded) }
        val code = connection.responseCode
        // For codes of 400 and above, HttpURLConnection throws from inputStream, so the error
        // stream is read instead. For a 200, the text is the new request id.
        return code to (if (code < 400) connection.inputStream else connection.errorStream).reader().readText()
    }

    /** Polls until the request is no longer pending; the answer's code and body. */
    private fun NetworkManagementServer.poll(requestId: String): Pair<Int, ByteArray> {
        // At most 100 tries 100 ms apart, about ten seconds, while the server answers 204 for a
        // request that is still pending.
        repeat(100) {
            val connection = url("/$requestId").openConnection() as HttpURLConnection
            when (val code = connection.responseCode) {
                204 -> Thread.sleep(100)
                // 200 carries the zipped chain. Any other code, for example 401 for a rejection,
                // ends the loop with the error body.
                200 -> return code to connection.inputStream.readBytes()
                else -> return code to connection.errorStream.readBytes()
            }
        }
        throw AssertionError("Request $requestId still pending")
    }

    /**
     * Reads each zip entry as one X.509 certificate, in entry order. readBytes stops at the end of
     * the current entry.
     */
    private fun unzip(bytes: ByteArray): List<X509Certificate> = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.map { CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(zip.readBytes())) as X509Certificate }.toList()
    }

    @Test
    fun `a request is approved, signed by the local signer and its chain fetched`() {
        // Approve-all needs no workflow, and the local signer then signs on its interval, so the
        // poll ends with the chain.
        start(approveAll = true, signer = localSigner()).use { server ->
            val keys = X509Utilities.generateKeyPair()
            val (code, requestId) = server.post("Bank A", keys)
            assertEquals(200, code)
            val (getCode, zip) = server.poll(requestId)
            assertEquals(200, getCode)
            val chain = unzip(zip)
            // The leaf must carry the key from the request, the node CA role and the requested
            // name. Validating against root shows that the doorman CA issued it.
            assertEquals(keys.public, chain.first().publicKey)
            assertEquals(CertRole.NODE_CA, CertRole.extract(chain.first()))
            assertEquals(CordaX500Name.parse("O=Bank A, L=London, C=GB"), CordaX500Name.build(chain.first().subjectX500Principal))
            X509Utilities.validateCertificateChain(root.certificate, chain)
        }
    }

    @Test
    fun `a plugin approves one request and rejects another, marked done, a low platform version is refused`() {
        start(approveAll = false, signer = localSigner(), plugin = true).use { server ->
            val approved = server.post("Good Bank").second
            val rejected = server.post("Bad Bank").second
            assertEquals(200, server.poll(approved).first)
            val (code, reason) = server.poll(rejected)
            assertEquals(401, code)
            assertEquals("REJECTED_BY_USER: Not on the list", String(reason))
            // Waits up to 50 × 100 ms for done, rather than expecting it to have been called by
            // the time the poll answers.
            repeat(50) { if (rejected !in TestPlugin.done) Thread.sleep(100) }
            assertTrue(rejected in TestPlugin.done)
            // Platform version 2 is below the configured minimum of 3, so this post is refused
            // with 400.
            assertEquals(400, server.post("Old Bank", platformVersion = 2).first)
        }
    }

    @Test
    fun `private networks, requests and certificates over the socket`() {
        // Opens and releases a socket only to learn a free port number for the server's socket
        // listener.
        val port = ServerSocket(0).use { it.localPort }
        // No signer, so the certificate comes only from submitCertificate below.
        start(approveAll = true, signer = null, socketPort = port).use { server ->
            DoormanServiceClient("localhost", port, SocketConfig()).use { client ->
                client.connect()
                // A request sent before a channel exists fails at once, so the test blocks for up
                // to five seconds until the connection is up.
                client.waitForConnection().get(5, TimeUnit.SECONDS)
                val network = UUID.randomUUID()
                assertNull(client.newPrivateNetwork(network, "Club", true).getWithDefaultTimeout()!!.errorMessage)
                val keys = X509Utilities.generateKeyPair()
                val requestId = server.post("Bank B", keys, network = network).second
                // The mapping is looked up by the SHA-256 of the public key that was in the CSR.
                val mapping = client.getPrivateNetworkMapping(SecureHash.sha256(keys.public.encoded)).getWithDefaultTimeout()!!
                assertEquals(network, mapping.privateNetworkId)
                // With approve-all and no signer, the request is listed as APPROVED until a
                // certificate is submitted.
                val approved = client.getRequests(RequestStatus.APPROVED).getWithDefaultTimeout()!!.requests
                assertEquals(listOf(requestId), approved.map { it.requestId })

                // An outside signer issues the certificate and submits its path.
                val request = approved.single()
                // Issued straight by the root, so the submitted path has two entries and the poll
                // returns exactly those two.
                val certificate = X509Utilities.createCertificate(CertRole.NODE_CA, root.certificate, X509Utilities.contentSigner(root.keys.private),
                        X500Principal(request.request.subject.encoded), keys.public)
                val certPath = X509Utilities.buildCertPath(listOf(certificate, root.certificate))
                assertNull(client.submitCertificate(requestId, "HSM signer", certPath).getWithDefaultTimeout()!!.errorMessage)
                assertEquals(listOf(certificate, root.certificate), unzip(server.poll(requestId).second))

                val other = UUID.randomUUID()
                assertNull(client.newPrivateNetwork(other, "Other", false).getWithDefaultTimeout()!!.errorMessage)
                // Adding the node by legal name to the second network moves its mapping there from
                // the first.
                assertNull(client.addNodeToPrivateNetwork(request.legalName!!, other).getWithDefaultTimeout()!!.errorMessage)
                assertEquals(other, client.getPrivateNetworkMapping(SecureHash.sha256(keys.public.encoded)).getWithDefaultTimeout()!!.privateNetworkId)
            }
        }
    }
}
