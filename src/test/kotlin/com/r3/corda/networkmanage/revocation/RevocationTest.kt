/*
 * Tests the revocation service end to end. It is started through NetworkManagementServerCommand
 * from a config file written into a temporary directory, with an H2 file database and a local CRL
 * signer. Revocation requests are posted over HTTP, and approved ones are signed into the doorman
 * CRL, read back over HTTP and through the socket service client. root issues crlSigner with the
 * DOORMAN_CA role. Its key sits in a PKCS12 store that serves as both the certificates store and
 * the signer's key store. crlListing polls because signing happens on the signInterval, not on
 * each request.
 */
package com.r3.corda.networkmanage.revocation

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.api.model.RejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.api.workflow.CrrWorkflowPlugin
import com.r3.corda.networkmanage.api.workflow.IncompleteRequest
import com.r3.corda.networkmanage.api.workflow.RejectedRequest
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.doorman.NetworkManagementServerCommand
import com.r3.corda.networkmanage.protocol.getWithDefaultTimeout
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.corda.networkmanage.writeKeyStore
import com.r3.ezm.core.sockets.SocketConfig
import com.typesafe.config.Config
import net.corda.core.internal.CertRole
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.CertificateRevocationRequest
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v2CRLBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.security.cert.CRLReason
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.time.Instant
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.security.auth.x500.X500Principal

class RevocationTest {
    /**
     * A fresh directory per test holds the key store, config, database files and static CRL.
     */
    @TempDir
    lateinit var dir: Path

    private val root = TestCertificate("CN=Root, O=Example, L=London, C=GB")
    private val crlSigner = TestCertificate("CN=CRL Signer, O=Example, L=London, C=GB", root, CertRole.DOORMAN_CA)
    /**
     * Used only for the socket listener. The HTTP address is "localhost:0", so its port is read
     * from hostAndPort.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /** Approves the requests reported by "good", rejects the others; can't take a ticket reported by "down". */
    class Plugin(@Suppress("UNUSED_PARAMETER") config: Config) : CrrWorkflowPlugin {
        companion object { val done: MutableSet<String> = ConcurrentHashMap.newKeySet() }
        private val tickets = ConcurrentHashMap<String, CertificateRevocationRequestData>()
        override fun createTicket(request: CertificateRevocationRequestData) {
            // A reporter of "down" makes ticket creation throw. The test expects the POST to
            // answer 400.
            check(request.reporter != "down") { "Ticket system unreachable" }
            tickets[request.requestId] = request
        }
        override fun approve(requestId: String, approveBy: String) {}
        override fun reject(requestId: String, rejectedBy: String, rejectedReason: RejectionReason?) {}
        override fun done(request: CertificateRevocationRequestData) { done += request.requestId }
        override val newRequests: List<IncompleteRequest> get() = emptyList()
        /**
         * Both lists are rebuilt from the stored tickets on each read. Reporter "good" is
         * approved. Every other reporter is rejected with a null reason and remark "no".
         * newRequests is always empty.
         */
        override val approvedRequests get() = tickets.values.filter { it.reporter == "good" }.map { IncompleteRequest(it.requestId, "plugin", RequestStatus.APPROVED) }
        override val rejectedRequests get() = tickets.values.filter { it.reporter != "good" }.map { RejectedRequest(it.requestId, "plugin", null, "no") }
    }

    /** Starts a revocation service with a local CRL signer, as the start command does from a config file. */
    private fun start(settings: String): NetworkManagementServer {
        // The alias "crlsigner" is what the localSigner keyAlias names.
        val store = writeKeyStore(dir.resolve("certificates.p12"), "storepass", mapOf("crlsigner" to crlSigner.entry))
        val configFile = dir.resolve("server.conf").toFile()
        // $settings is placed inside the revocation block, so each test adds its own workflow
        // options there. signInterval 1000 is the CRL validity the first test checks.
        configFile.writeText("""
            address = "localhost:0"
            dataSourceProperties { dataSourceClassName = "org.h2.jdbcx.JdbcDataSource", dataSource.url = "jdbc:h2:file:$dir/db" }
            certificatesStoreFile = "$store"
            certificatesStorePassword = storepass
            revocation {
                crlCacheTimeout = 100
                ezmListener { port = $port }
                localSigner { keyStore { file = "$store", password = storepass }, keyAlias = crlsigner, keyPassword = storepass,
                              signInterval = 1000, crlDistributionUrl = "http://localhost/certificate-revocation-list/doorman" }
                $settings
            }
        """.trimIndent())
        val command = NetworkManagementServerCommand()
        // The server starts against a database that is empty at first, with --ignore-migration
        // passed alongside the config file.
        CommandLine(command).parseArgs("--config-file", configFile.path, "--ignore-migration")
        // The returned server is closed by each test's use block.
        return command.startServer()
    }

    /**
     * The HTTP URL uses the server's actual address, since the config asked for port 0.
     */
    private fun NetworkManagementServer.connect(path: String) = URL("http://$hostAndPort/$path").openConnection() as HttpURLConnection

    /**
     * Posts a serialized CRR for the serial with KEY_COMPROMISE and checks the status, 200 by
     * default. The body is read from the error stream on failure. On success it is the request id,
     * which later tests compare with socket results.
     */
    private fun NetworkManagementServer.post(serial: Long, reporter: String, code: Int = 200): String = connect("certificate-revocation-request").run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/octet-stream")
        outputStream.use { it.write(CertificateRevocationRequest(BigInteger.valueOf(serial), reason = CRLReason.KEY_COMPROMISE, reporter = reporter).serialize().bytes) }
        assertEquals(code, responseCode)
        (errorStream ?: inputStream).reader().readText()
    }

    /**
     * The body is read only for 200. Any other code gives null bytes, such as 404 for an unknown
     * issuer.
     */
    private fun NetworkManagementServer.get(issuer: String): Pair<Int, ByteArray?> = connect("certificate-revocation-list/$issuer").run {
        responseCode to (if (responseCode == 200) inputStream.readBytes() else null)
    }

    private fun crl(bytes: ByteArray) = CertificateFactory.getInstance("X.509").generateCRL(bytes.inputStream()) as X509CRL

    /** Polls the doorman CRL until it lists [serial]. */
    private fun NetworkManagementServer.crlListing(serial: Long): X509CRL {
        // Up to 100 tries 100 ms apart, about 10 seconds, before failing.
        repeat(100) {
            val (code, bytes) = get("DOORMAN")
            // The CRL is parsed again for the return value rather than kept from the check.
            if (code == 200 && crl(bytes!!).getRevokedCertificate(BigInteger.valueOf(serial)) != null) return crl(bytes)
            Thread.sleep(100)
        }
        throw AssertionError("The CRL never listed $serial")
    }

    /**
     * approveAll lets a request through without a workflow. crlFiles adds a static CRL file served
     * as is. An issuer with neither is answered 404.
     */
    @Test
    fun `an approved request is signed into the CRL, static CRL files are served, unknown issuers are not`() {
        // An empty CRL with issuer "CN=Root", signed with the root key and written as root.crl.
        val staticCrl = X509v2CRLBuilder(X500Name("CN=Root"), Date()).build(X509Utilities.contentSigner(root.keys.private)).encoded
        dir.resolve("root.crl").toFile().writeBytes(staticCrl)
        start("approveAll = true, crlFiles = [\"$dir/root.crl\"]").use { server ->
            server.post(1234, "node")
            val crl = server.crlListing(1234)
            // Must verify with the CRL signer's public key and name it as issuer, not root.
            crl.verify(crlSigner.keys.public)
            assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(BigInteger.valueOf(1234)).revocationReason)
            // Exactly the 1000 ms signInterval between thisUpdate and nextUpdate.
            assertEquals(1000, crl.nextUpdate.time - crl.thisUpdate.time)
            assertEquals(X500Principal("CN=CRL Signer, O=Example, L=London, C=GB"), crl.issuerX500Principal)
            // Served under "root", byte for byte as written.
            assertArrayEquals(staticCrl, server.get("root").second)
            assertEquals(404, server.get("NOPE").first)
        }
    }

    @Test
    fun `a plugin's rejection stays out of the CRL and is marked done, a failed ticket holds up no other, and the socket service answers each request`() {
        start("workflow { pluginClass = \"${Plugin::class.java.name}\", config {} }").use { server ->
            server.post(3, "down", code = 400)
            val approved = server.post(1, "good")
            val rejected = server.post(2, "bad")
            // Waits for serial 1, which the plugin approves. Serial 2 is rejected and must not be
            // listed.
            val crl = server.crlListing(1)
            assertNull(crl.getRevokedCertificate(BigInteger.valueOf(2)))

            // The default SocketConfig client talks to the ezmListener port from the config.
            RevocationServiceClient("localhost", port, SocketConfig()).use { client ->
                client.connect()
                client.waitForConnection().get(5, TimeUnit.SECONDS)
                assertEquals(RevocationPingResponse::class.java, client.pingServer().getWithDefaultTimeout()!!.javaClass)
                // Each status query returns just one id: the rejection and the approved request,
                // which has reached DONE.
                assertEquals(listOf(rejected), client.crrsByStatus(RequestStatus.REJECTED).getWithDefaultTimeout()!!.data.map { it.requestId })
                assertEquals(listOf(approved), client.crrsByStatus(RequestStatus.DONE).getWithDefaultTimeout()!!.data.map { it.requestId })
                // Only serial 1 is revoked in the doorman CRL.
                assertEquals(setOf(BigInteger.ONE), client.crlRetrieval("DOORMAN").getWithDefaultTimeout()!!.crl!!.revokedCertificates.map { it.serialNumber }.toSet())
                // An empty CRL with issuer "CN=Other", signed with the root key, to be stored and
                // fetched under "OTHER".
                val other = X509v2CRLBuilder(X500Name("CN=Other"), Date()).build(X509Utilities.contentSigner(root.keys.private))
                        .let { CertificateFactory.getInstance("X.509").generateCRL(it.encoded.inputStream()) as X509CRL }
                // A null errorMessage means the save succeeded. Fetching "OTHER" must then return
                // an equal CRL.
                assertNull(client.saveCertificateRevocationList(other, "OTHER", "test", Instant.now()).getWithDefaultTimeout()!!.errorMessage)
                assertEquals(other, client.crlRetrieval("OTHER").getWithDefaultTimeout()!!.crl)
            }
            // The server must have passed the rejected request to the plugin's done().
            assertTrue(rejected in Plugin.done)
        }
    }
}
