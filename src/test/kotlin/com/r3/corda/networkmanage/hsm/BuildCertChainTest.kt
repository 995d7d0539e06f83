/*
 * Tests how buildCertChainForLocal finds the chain for an alias in a local store. A key entry's
 * stored chain is returned as it is. With only certificate entries, the chain is rebuilt from the
 * issuers in the store. Both routes fail with IllegalStateException when the chain does not end at
 * the root. The fixture is root, then doorman CA, then network map signer, each issued by the one
 * before.
 */
package com.r3.corda.networkmanage.hsm

import com.r3.corda.networkmanage.TestCertificate
import com.r3.corda.networkmanage.hsm.utils.buildCertChainForLocal
import com.r3.corda.networkmanage.writeKeyStore
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate

class BuildCertChainTest {
    @TempDir
    lateinit var dir: Path

    private val root = TestCertificate("CN=Root, O=Example, L=London, C=GB")
    private val ca = TestCertificate("CN=Doorman, O=Example, L=London, C=GB", root, CertRole.DOORMAN_CA)
    private val signer = TestCertificate("CN=Network Map, O=Example, L=London, C=GB", ca, CertRole.NETWORK_MAP)

    /**
     * Each call rewrites the same store file in the temp dir and loads it back.
     */
    private fun store(keys: Map<String, Pair<PrivateKey, List<X509Certificate>>> = emptyMap(), certificates: Map<String, X509Certificate> = emptyMap()) =
            X509KeyStore.fromFile(writeKeyStore(dir.resolve("store.p12"), "pw", keys, certificates), "pw")

    @Test
    fun `stored chain is used`() {
        // The key entry under the alias holds the CA's chain of two, CA then root, which comes
        // back unchanged.
        assertEquals(ca.chain, buildCertChainForLocal("signer", store(keys = mapOf("signer" to ca.entry))))
    }

    @Test
    fun `chain is rebuilt from the issuers in the store`() {
        // The aliases and map order say nothing about issuers, yet the result is signer, CA, root.
        val store = store(certificates = mapOf("root" to root.certificate, "signer" to signer.certificate, "ca" to ca.certificate))
        assertEquals(signer.chain, buildCertChainForLocal("signer", store))
    }

    @Test
    fun `a chain without its root fails, stored or rebuilt`() {
        // Without a root entry, the rebuild ends at the CA. The stored chain of signer and CA
        // fails in the same way.
        assertThrows<IllegalStateException> { buildCertChainForLocal("signer", store(certificates = mapOf("signer" to signer.certificate, "ca" to ca.certificate))) }
        val withoutRoot = signer.keys.private to listOf(signer.certificate, ca.certificate)
        assertThrows<IllegalStateException> { buildCertChainForLocal("signer", store(keys = mapOf("signer" to withoutRoot))) }
    }
}
