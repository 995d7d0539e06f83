package com.r3.corda.networkmanage.hsm

import com.r3.corda.networkmanage.hsm.utils.buildCertChainForLocal
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BuildCertChainTest {
    private val rootKeys = X509Utilities.generateKeyPair()
    private val root = X509Utilities.createSelfSignedCACertificate(CordaX500Name("Root", "London", "GB").x500Principal, rootKeys)
    private val caKeys = X509Utilities.generateKeyPair()
    private val ca = X509Utilities.createCertificate(CertRole.DOORMAN_CA, root, rootKeys, CordaX500Name("Doorman", "London", "GB").x500Principal, caKeys.public)
    private val signer = X509Utilities.createCertificate(CertRole.NETWORK_MAP, ca, caKeys,
            CordaX500Name("Network Map", "London", "GB").x500Principal, X509Utilities.generateKeyPair().public)

    @Test
    fun `stored chain is used`() {
        val store = X509KeyStore("pw").apply { setPrivateKey("signer", caKeys.private, listOf(ca, root), "kp") }
        assertEquals(listOf(ca, root), buildCertChainForLocal("signer", store))
    }

    @Test
    fun `chain is rebuilt from the issuers in the store`() {
        val store = X509KeyStore("pw").apply {
            setCertificate("root", root)
            setCertificate("signer", signer)
            setCertificate("ca", ca)
        }
        assertEquals(listOf(signer, ca, root), buildCertChainForLocal("signer", store))
    }

    @Test
    fun `a chain without its root fails`() {
        val store = X509KeyStore("pw").apply { setCertificate("signer", signer); setCertificate("ca", ca) }
        assertThrows<IllegalStateException> { buildCertChainForLocal("signer", store) }
    }
}
