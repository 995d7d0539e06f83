package com.r3.corda.networkmanage.protocol

import com.r3.corda.networkmanage.doorman.NodeInfoRetriever
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.doorman.handlers.DoormanPingResponse
import com.r3.corda.networkmanage.protocol.doorman.server.DoormanSocketServer
import com.r3.corda.networkmanage.protocol.networkmap.client.NetworkMapServiceClient
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingResponse
import com.r3.corda.networkmanage.protocol.networkmap.server.NetworkMapSocketServer
import com.r3.corda.networkmanage.protocol.revocation.CertificateRevocationListSubmission
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.corda.networkmanage.protocol.revocation.server.RevocationSocketServer
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.SslConfig
import com.r3.ezm.core.sockets.SslKeyStoreConfig
import com.r3.ezm.core.sockets.SslTrustStoreConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import io.netty.buffer.Unpooled
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.net.ServerSocket
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.TimeoutException
import javax.security.auth.x500.X500Principal

class SocketServersTest {
    /** A storage the ping never touches. */
    private inline fun <reified T> unused(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw UnsupportedOperationException(m.name) } as T

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun <C> assertPing(client: C, expected: Class<*>) where C : NSNettyClient, C : EZMServiceClient<*> = client.use {
        client.connect()
        client.waitForConnection().get(10, SECONDS)
        val response = client.pingServer().get(10, SECONDS)!!
        assertEquals(expected, response.javaClass)
        assertTrue(!response.receivedAt.isAfter(Instant.now()))
    }

    @Test
    fun `each socket server answers a ping through its client`() {
        val config = SocketConfig(reconnect = false)
        freePort().let { port ->
            DoormanSocketServer(port, unused(), unused(), config).use {
                it.start()
                assertPing(DoormanServiceClient("localhost", port, config), DoormanPingResponse::class.java)
            }
        }
        freePort().let { port ->
            NetworkMapSocketServer(port, unused(), NodeInfoRetriever(unused(), null), config).use {
                it.start()
                assertPing(NetworkMapServiceClient("localhost", port, config), NetworkMapPingResponse::class.java)
            }
        }
        freePort().let { port ->
            RevocationSocketServer(port, unused(), unused(), config).use {
                it.start()
                assertPing(RevocationServiceClient("localhost", port, config), RevocationPingResponse::class.java)
            }
        }
    }

    @Test
    fun `client reconnects, and a lost connection fails its pending request`() {
        val port = freePort()
        RevocationServiceClient("localhost", port, SocketConfig()).use { client ->
            client.connect()
            RevocationSocketServer(port, unused(), unused(), SocketConfig(reconnect = false)).use { server ->
                server.start()
                client.waitForConnection().get(10, SECONDS)
                // The server answers no response message, so this request stays pending.
                val pending = client.writeAndRead(CrlSubmissionResponse(null))
                server.stop()
                assertTrue(assertThrows<ExecutionException> { pending.get(10, SECONDS) }.cause is IOException)
                server.start()
                client.waitForConnection().get(10, SECONDS)
                assertEquals(RevocationPingResponse::class.java, client.pingServer().get(10, SECONDS)!!.javaClass)
            }
        }
    }

    private fun root(name: String) = X509Utilities.generateKeyPair().let { it to X509Utilities.createSelfSignedCACertificate(X500Principal("CN=$name"), it) }

    /** Key store: a certificate for [name] issued by [root]; trust store: [root]. */
    private fun tlsConfig(dir: Path, name: String, root: Pair<KeyPair, X509Certificate>): SocketConfig {
        val keyPair = X509Utilities.generateKeyPair()
        val cert = X509Utilities.createCertificate(CertRole.LEGAL_IDENTITY, root.second, root.first, X500Principal("CN=$name"), keyPair.public)
        val keyStore = dir.resolve("$name-keys.p12")
        val trustStore = dir.resolve("$name-trust.p12")
        X509KeyStore.fromFile(keyStore, "password", true).apply { setPrivateKey("identity", keyPair.private, listOf(cert, root.second), "password") }.save()
        X509KeyStore.fromFile(trustStore, "password", true).apply { setCertificate("root", root.second) }.save()
        return SocketConfig(reconnect = false, sslConfig = SslConfig(SslKeyStoreConfig(keyStore.toUri(), "password"), SslTrustStoreConfig(trustStore.toUri(), "password")))
    }

    @Test
    fun `TLS server answers a trusted client and refuses an untrusted one`(@TempDir dir: Path) {
        val port = freePort()
        val root = root("root")
        val serverConfig = tlsConfig(dir, "server", root)
        val clientConfig = tlsConfig(dir, "client", root)
        val strangerConfig = tlsConfig(dir, "stranger", root("other root"))
        RevocationSocketServer(port, unused(), unused(), serverConfig).use {
            it.start()
            assertPing(RevocationServiceClient("localhost", port, clientConfig), RevocationPingResponse::class.java)
            RevocationServiceClient("localhost", port, strangerConfig).use { client ->
                client.connect()!!.await(10, SECONDS)
                assertThrows<TimeoutException> { client.waitForConnection().get(3, SECONDS) }
                assertThrows<Exception> { client.pingServer().get(10, SECONDS) }
            }
        }
    }

    @Test
    fun `a CRL submission survives encoding and decoding`() {
        val keyPair = X509Utilities.generateKeyPair()
        val crl = X509v2CRLBuilder(X500Name("CN=Doorman"), Date())
                .addCRLEntry(BigInteger.TEN, Date(), CRLReason.keyCompromise)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
                .let { JcaX509CRLConverter().getCRL(it) }
        val submission = CertificateRevocationListSubmission(crl, "signer", Instant.now())
        val buffer = Unpooled.buffer()
        CrlSubmissionMessage("DOORMAN", submission).toStream(buffer)
        val decoded = CrlSubmissionMessage.fromStream(buffer)
        assertEquals("DOORMAN", decoded.issuer)
        assertEquals(submission, decoded.submission)
        assertEquals(BigInteger.TEN, decoded.submission.crl.revokedCertificates.single().serialNumber)
    }
}
