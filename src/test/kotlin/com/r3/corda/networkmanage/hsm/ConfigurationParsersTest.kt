/*
 * Checks that HOCON signer and key store blocks parse through parseAs into the matching config
 * classes. The provider key chooses between the local and HSM forms. Unsupported providers and
 * malformed device settings are refused with the exceptions asserted here.
 */
package com.r3.corda.networkmanage.hsm

import com.r3.corda.networkmanage.hsm.configuration.CardReaderAuthentication
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.PasswordAuthentication
import com.r3.corda.networkmanage.hsm.configuration.SignerConfig
import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Paths

class ConfigurationParsersTest {
    private fun hocon(text: String) = ConfigFactory.parseString(text)

    @Test
    fun `local signer config`() {
        // Keys left out of the text take defaults, which the expected object gives as null, 30000
        // and null.
        val config = hocon("""provider = Local, keyStore { file = "certs/ks.jks", password = pw }, keyAlias = signer, keyPassword = kp""")
        assertEquals(LocalSignerConfig(LocalKeyStoreConfig(Paths.get("certs/ks.jks"), "pw"), "signer", "kp", null, 30000, null),
                config.parseAs<SignerConfig>())
    }

    @Test
    fun `hsm signer config`() {
        val config = hocon("""
            provider = hsm
            keyStore { device = "3001@hsm.local", users = [{ mode = PASSWORD, username = alice, password = secret }, { mode = CARD_READER, username = bob }] }
            signingKey { alias = nm, group = g }
        """)
        // Each user's mode selects its class, and the card reader user carries no password.
        val users = listOf(PasswordAuthentication("alice", "secret"), CardReaderAuthentication("bob"))
        // The device string is split at the at sign, with the port before it and the host after
        // it. The signing key is built group first, then alias. The final 2 comes from no key in
        // the text.
        assertEquals(HsmSignerConfig(HsmKeyStoreConfig("hsm.local", 3001, users), HsmSigningKeyConfig("g", "nm", null), 2),
                config.parseAs<SignerConfig>())
    }

    @Test
    fun `unsupported provider and bad device are rejected`() {
        // An unknown provider is refused, with its name quoted in the message.
        val e = assertThrows<IllegalArgumentException> { hocon("provider = cloud, file = x").parseAs<KeyStoreConfig>() }
        assertEquals("Unsupported provider : 'cloud'", e.message)
        // A device without an at sign fails when the split parts are indexed. A host key in place
        // of device is refused as an illegal argument.
        assertThrows<IndexOutOfBoundsException> { hocon("provider = hsm, device = hsm.local, users = []").parseAs<KeyStoreConfig>() }
        assertThrows<IllegalArgumentException> { hocon("provider = hsm, host = hsm.local, users = []").parseAs<KeyStoreConfig>() }
    }
}
