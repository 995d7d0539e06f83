/*
 * Starts a whole network management server, with an in-memory H2 database, a local doorman signer
 * and an SSH admin shell, and drives it from outside the way an operator would. A certificate
 * signing request is posted over HTTP, and then shell commands list it, approve it and wait for it
 * to be signed. Further checks cover a refused password, the reply to an unknown option, and the
 * shutdown command. startDoorman builds and starts the server, ssh opens a fresh SSH client for
 * each command, and url reaches the HTTP address the server actually bound.
 */
package com.r3.corda.networkmanage.shell

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.certificationRequest
import com.r3.corda.networkmanage.doorman.DebugCmdLineOptions
import com.r3.corda.networkmanage.doorman.DoormanConfig
import com.r3.corda.networkmanage.doorman.EzmListenerConfig
import com.r3.corda.networkmanage.doorman.NetworkManagementServer
import com.r3.corda.networkmanage.doorman.NetworkManagementServerConfig
import com.r3.corda.networkmanage.doorman.ShellConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.writeKeyStore
import net.corda.core.internal.CertRole
import net.corda.core.utilities.NetworkHostAndPort
import org.apache.sshd.ClientChannel
import org.apache.sshd.SshClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Path
import java.util.Properties

class ShellTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Binding port 0 lets the OS choose a free port. The socket is closed straight away so the
     * shell can bind that port, and the ssh helper later connects to it.
     */
    private val sshPort = ServerSocket(0).use { it.localPort }

    /** A doorman with a local signer (every 200 ms) and the admin shell over SSH as admin/secret. */
    private fun startDoorman(): NetworkManagementServer {
        val doormanCa = TestCertificate("CN=Doorman, O=Example, L=London, C=GB", TestCertificate("CN=Root, O=Example, L=London, C=GB"), CertRole.DOORMAN_CA)
        // One PKCS#12 file serves as both the server's certificate store and the local signer's
        // key store. The alias "doormanca" and the password "storepass" given to LocalSignerConfig
        // below must match what is written here.
        val store = writeKeyStore(dir.resolve("certificates.p12"), "storepass", mapOf("doormanca" to doormanCa.entry))
        // HTTP port 0 lets the server choose its own port, and url reads the bound one back
        // through hostAndPort.
        val config = NetworkManagementServerConfig(NetworkHostAndPort("localhost", 0),
                Properties().apply {
                    setProperty("dataSourceClassName", "org.h2.jdbcx.JdbcDataSource")
                    // DB_CLOSE_DELAY=-1 keeps this named in-memory H2 database alive while no
                    // connection is open, until the JVM exits.
                    setProperty("dataSource.url", "jdbc:h2:mem:shell;DB_CLOSE_DELAY=-1")
                },
                shell = ShellConfig(sshPort, "admin", "secret", dir.resolve("ssh"), dir.resolve("commands")),
                certificatesStoreFile = store, certificatesStorePassword = "storepass",
                doorman = DoormanConfig(60000, EzmListenerConfig(0),
                        localSigner = LocalSignerConfig(LocalKeyStoreConfig(store, "storepass"), "doormanca", "storepass", signInterval = 200)))
        // start() runs before the server is returned, so callers get a running server, and the
        // test closes it through use.
        return NetworkManagementServer(config, DebugCmdLineOptions().apply { ignoreMigration = true }).apply { start() }
    }

    /** Runs [command] in an SSH login; its output, or null when the login is refused. */
    private fun ssh(command: String, password: String = "secret"): String? {
        // A new client is created for each command and stopped in finally, so a failed connect or
        // login does not leave it running.
        val client = SshClient.setUpDefaultClient().apply { start() }
        try {
            val session = client.connect("localhost", sshPort).await().session
            // A refused login gives null rather than empty output, which lets the wrong-password
            // check tell the two cases apart.
            if (!session.authPassword("admin", password).await().isSuccess) return null
            val output = ByteArrayOutputStream()
            session.createExecChannel(command).apply {
                setOut(output)
                // Error output goes into the same buffer, so the shell's error text, such as the
                // reply to an unknown option, appears in the returned string.
                setErr(output)
                open().await()
                // This waits at most 10 seconds for the command to close its channel; if it does
                // not, whatever was written so far is returned.
                waitFor(ClientChannel.CLOSED, 10000)
            }
            return output.toString()
        } finally {
            client.stop()
        }
    }

    private fun NetworkManagementServer.url(path: String) = URL("http://$hostAndPort/$path").openConnection() as HttpURLConnection

    @Test
    fun `over SSH a request is listed, approved and DONE once signed, a wrong password refused, an unknown command answered with the options, and shutdown stops the server`() {
        startDoorman().use { server ->
            val requestId = server.url("certificate").run {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("Platform-Version", "4")
                setRequestProperty("Client-Version", "1.0")
                outputStream.use { it.write(certificationRequest("O=Bank A, L=London, C=GB").encoded) }
                inputStream.reader().readText()
            }
            assertTrue(requestId in ssh("view requests status: NEW")!!)
            assertTrue("status: \"APPROVED\"" in ssh("run approve requestId: $requestId")!!)
            // Signing happens on the signer's 200 ms schedule rather than at approval, so DONE is
            // polled up to 50 times, 200 ms apart, which is about 10 seconds plus each SSH round
            // trip.
            assertTrue((1..50).any { Thread.sleep(200); requestId in ssh("view requests status: DONE")!! })

            assertEquals(null, ssh("view requests status: NEW", password = "wrong"))
            val unknown = ssh("view bogus")!!
            // The output is passed as the failure message, so a mismatch shows what the shell
            // actually printed.
            assertTrue("Unknown option 'bogus'. The possible options are:" in unknown && "requests" in unknown, unknown)

            assertTrue("Shutting down the Doorman service." in ssh("shutdown")!!)
            // After shutdown, the status endpoint is polled until the connection fails; any
            // exception counts as stopped, with at most 50 tries 200 ms apart.
            assertTrue((1..50).any { Thread.sleep(200); runCatching { server.url("status").responseCode }.isFailure })
        }
    }
}
