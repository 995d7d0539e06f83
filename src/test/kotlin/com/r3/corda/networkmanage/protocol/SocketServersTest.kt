/*
 * Starts the doorman and revocation socket servers on free local ports and talks to them through
 * their clients. The tests cover a plain ping, a client reconnecting after a server restart while
 * its pending request fails, and TLS where only a client chained to the server's trusted root is
 * answered. Servers get storages from unused(), proxies that throw on any call, so a ping that
 * reached storage would fail. assertPing connects, waits up to 10 seconds, pings, checks the
 * response type and time, and closes the client.
 */
package com.r3.corda.networkmanage.protocol

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.doorman.handlers.DoormanPingResponse
import com.r3.corda.networkmanage.protocol.doorman.server.DoormanSocketServer
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.corda.networkmanage.protocol.revocation.server.RevocationSocketServer
import com.r3.corda.networkmanage.writeKeyStore
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.SslConfig
import com.r3.ezm.core.sockets.SslKeyStoreConfig
import com.r3.ezm.core.sockets.SslTrustStoreConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import net.corda.core.internal.CertRole
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.TimeoutException

class SocketServersTest {
    /** A storage the ping never touches. */
    private inline fun <reified T> unused(): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw UnsupportedOperationException(m.name) } as T

    /**
     * Binding port 0 lets the operating system pick a free port, which is read and released for
     * the server to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * The client must be both an NSNettyClient (connect, waitForConnection) and an
     * EZMServiceClient (pingServer). use closes it when the check ends.
     */
    private fun <C> assertPing(client: C, expected: Class<*>) where C : NSNettyClient, C : EZMServiceClient<*> = client.use {
        client.connect()
        client.waitForConnection().get(10, SECONDS)
        val response = client.pingServer().get(10, SECONDS)!!
        assertEquals(expected, response.javaClass)
        // The server's receive time must not be later than the client's clock after the reply.
        assertTrue(!response.receivedAt.isAfter(Instant.now()))
    }

    @Test
    fun `the doorman socket server answers a ping through its client`() {
        // Reconnection is off, so a failed connect is not retried in the background.
        val config = SocketConfig(reconnect = false)
        val port = freePort()
        DoormanSocketServer(port, unused(), unused(), config).use {
            it.start()
            assertPing(DoormanServiceClient("localhost", port, config), DoormanPingResponse::class.java)
        }
    }

    @Test
    fun `client reconnects, and a lost connection fails its pending request`() {
        val port = freePort()
        // The client uses the default SocketConfig and connects before any server listens. It is
        // expected to connect once the server starts, and again after the restart.
        RevocationServiceClient("localhost", port, SocketConfig()).use { client ->
            client.connect()
            RevocationSocketServer(port, unused(), unused(), SocketConfig(reconnect = false)).use { server ->
                server.start()
                client.waitForConnection().get(10, SECONDS)
                // The server answers no response message, so this request stays pending.
                val pending = client.writeAndRead(CrlSubmissionResponse(null))
                // Stopping the server drops the connection. The pending future must then fail with
                // an IOException as its cause.
                server.stop()
                assertTrue(assertThrows<ExecutionException> { pending.get(10, SECONDS) }.cause is IOException)
                // Restarted on the same port, so the same client can reconnect and be answered
                // again.
                server.start()
                client.waitForConnection().get(10, SECONDS)
                assertEquals(RevocationPingResponse::class.java, client.pingServer().get(10, SECONDS)!!.javaClass)
            }
        }
    }

    /** Key store: a certificate for [name] issued by [root]; trust store: [root]. */
    private fun tlsConfig(dir: Path, name: String, root: TestCertificate): SocketConfig {
        // Each party's identity is issued by the given root with the LEGAL_IDENTITY role. Both
        // stores use "password" for the file and the key.
        val identity = TestCertificate("CN=$name", root, CertRole.LEGAL_IDENTITY)
        val keyStore = writeKeyStore(dir.resolve("$name-keys.p12"), "password", mapOf("identity" to identity.entry))
        val trustStore = writeKeyStore(dir.resolve("$name-trust.p12"), "password", certificates = mapOf("root" to root.certificate))
        return SocketConfig(reconnect = false, sslConfig = SslConfig(SslKeyStoreConfig(keyStore.toUri(), "password"), SslTrustStoreConfig(trustStore.toUri(), "password")))
    }

    @Test
    fun `TLS server answers a trusted client and refuses an untrusted one`(@TempDir dir: Path) {
        val port = freePort()
        val root = TestCertificate("CN=root")
        val serverConfig = tlsConfig(dir, "server", root)
        val clientConfig = tlsConfig(dir, "client", root)
        // Chained to a different root, so this client and the server do not trust each other's
        // certificates.
        val strangerConfig = tlsConfig(dir, "stranger", TestCertificate("CN=other root"))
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

}
