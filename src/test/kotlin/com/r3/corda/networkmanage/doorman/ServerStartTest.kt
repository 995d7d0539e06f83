/*
 * Starts the server through its picocli command, as the command line would, from a HOCON file
 * written into the temp dir. The tests check a normal start and the messages of refused starts.
 * Each start uses a file-based H2 database under the temp dir, and port 0 for HTTP and for the
 * socket listeners.
 */
package com.r3.corda.networkmanage.doorman

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path

class ServerStartTest {
    @TempDir
    lateinit var dir: Path

    private val doorman = "doorman { updateInterval = 60000, ezmListener { port = 0 } }"
    private val networkMap = "networkMap { ezmListener { port = 0 } }"

    private fun start(services: String, vararg flags: String): NetworkManagementServer {
        val configFile = dir.resolve("server.conf").toFile()
        configFile.writeText("""
            address = "localhost:0"
            dataSourceProperties { dataSourceClassName = "org.h2.jdbcx.JdbcDataSource", dataSource.url = "jdbc:h2:file:$dir/db" }
            $services
        """.trimIndent())
        val command = NetworkManagementServerCommand()
        // parseArgs fills the command's fields and startServer reads them, so the arguments must
        // be parsed first.
        CommandLine(command).parseArgs("--config-file", configFile.path, *flags)
        return command.startServer()
    }

    /**
     * close runs only if a start that should fail succeeds, so no server is left running. The
     * thrown exception's message is returned for matching.
     */
    private fun refusal(services: String, vararg flags: String): String = assertThrows<Exception> { start(services, *flags).close() }.message!!

    /**
     * An error status does not throw from responseCode, so any code other than 200 surfaces in the
     * assertion.
     */
    private fun getStatus(server: NetworkManagementServer): Int =
            (URL("http://${server.hostAndPort.host}:${server.hostAndPort.port}/status").openConnection() as HttpURLConnection).responseCode

    @Test
    fun `doorman starts on a fresh database with --ignore-migration and answers status`() {
        start(doorman, "--ignore-migration").use { assertEquals(200, getStatus(it)) }
    }

    @Test
    fun `refusals name their reason`() {
        // Each case breaks one rule in turn: no service at all, a doorman together with a network
        // map, a CRL file not ending in .crl, a network map with no parameters file, and a local
        // signer without certificatesStoreFile.
        assertTrue("At least one service" in refusal("", "--ignore-migration"))
        assertTrue("cannot be run at the same time as the Doorman" in refusal("$doorman\n$networkMap", "--ignore-migration"))
        assertTrue("`*.crl` format" in refusal("revocation { crlCacheTimeout = 1000, ezmListener { port = 0 }, crlFiles = [\"$dir/root.txt\"] }", "--ignore-migration"))
        assertTrue("No network parameters were found" in refusal(networkMap, "--ignore-migration"))
        assertTrue("certificatesStoreFile" in refusal("doorman { updateInterval = 60000, ezmListener { port = 0 }, localSigner { keyStore { file = ks.jks, password = p }, keyAlias = a, keyPassword = p, signInterval = 1000 } }", "--ignore-migration"))
    }
}
