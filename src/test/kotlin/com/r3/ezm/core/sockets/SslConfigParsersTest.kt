/*
 * Checks that an ssl block of Typesafe Config is parsed into SslConfig with its defaults filled
 * in, and that store files which do not exist are refused. The parse helper writes both store
 * paths into a HOCON string and inserts the extra text inside the keyStore block.
 */
package com.r3.ezm.core.sockets

import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SslConfigParsersTest {
    private fun parse(keyStore: Path, trustStore: Path, extra: String = "") = ConfigFactory.parseString("""
        ssl {
            keyStore { location = "$keyStore", password = "storepass" $extra }
            trustStore { location = "$trustStore", password = "trustpass" }
        }""").getConfig("ssl").parseAs<SslConfig>()

    @Test
    fun `parses key and trust stores`(@TempDir dir: Path) {
        val keyStore = Files.createFile(dir.resolve("keys.jks"))
        val trustStore = Files.createFile(dir.resolve("trust.jks"))
        val ssl = parse(keyStore, trustStore)
        // Locations come back as file URIs, the key password defaults to the store password
        // "storepass", and the last field defaults to "".
        assertEquals(SslKeyStoreConfig(keyStore.toUri(), "storepass", "storepass", ""), ssl.keyStore)
        assertEquals(SslTrustStoreConfig(trustStore.toUri(), "trustpass"), ssl.trustStore)
        assertEquals(true, ssl.validate)
        // The extra text starts with a comma because it follows the password entry inside the
        // keyStore braces.
        assertEquals("keypass", parse(keyStore, trustStore, ", keyPassword = keypass").keyStore.keyPassword)
    }

    @Test
    fun `refuses a missing store file unless the store is not validated`(@TempDir dir: Path) {
        val present = Files.createFile(dir.resolve("present.jks"))
        val missing = dir.resolve("missing.jks")
        // The missing file is refused both as the key store and as the trust store.
        assertThrows<IllegalArgumentException> { parse(missing, present) }
        assertThrows<IllegalArgumentException> { parse(present, missing) }
        // With validate = false inside the keyStore block, a missing key store file is accepted
        // and keeps its location.
        assertEquals(missing.toUri(), parse(missing, present, ", validate = false").keyStore.location)
    }
}
