package com.r3.corda.networkmanage.hsm.utils

import com.r3.corda.networkmanage.common.utils.logger
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.getX509Certificate
import java.security.KeyStore
import java.security.cert.X509Certificate

/**
 * Builds certificate chain for the given [certificateAlias]. The chain stored for the alias is used if it is valid,
 * otherwise the chain is constructed by finding the parent of each certificate (the certificate whose subject is the
 * issuer) in the [certificatesStore]. It continues until the root (self-signed) CA.
 */
internal fun buildCertChainForLocal(certificateAlias: String, certificatesStore: X509KeyStore): List<X509Certificate> {
    // If the stored chain is missing or fails validation, the exception sends control to
    // rebuilding the chain by matching each certificate's issuer.
    return try {
        certificatesStore.getCertificateChain(certificateAlias).validated()
    } catch (e: Exception) {
        val initialCertificate = certificatesStore.getCertificate(certificateAlias)
        buildRemainingCertChain(initialCertificate, certificatesStore).validated()
    }
}

/**
 * Builds certificate chain for the given [certificateAlias].
 *
 * @param certificateAlias The alias of a certificate to build the chain for, either in the HSM or local certificate store.
 * @param keyStore The HSM key store, used for the certificate if it is not in the [certificatesStore].
 * @param certificatesStore The local certificate store the rest of the chain is built from. If null, only the certificate from the [keyStore] is returned.
 */
internal fun buildCertChainForHSM(certificateAlias: String, keyStore: KeyStore, certificatesStore: X509KeyStore?): List<X509Certificate> {
    // It is possible that some of the certificates are in the HSM so we build the certificate chain starting with alias entry from the HSM keystore.
    if (certificatesStore == null) return listOf(keyStore.getX509Certificate(certificateAlias))

    // A certificate in the local store takes precedence over the HSM entry with the same alias.
    val initialCertificate = if (certificatesStore.contains(certificateAlias)) {
        certificatesStore.getCertificate(certificateAlias)
    } else {
        keyStore.getX509Certificate(certificateAlias)
    }

    return buildRemainingCertChain(initialCertificate, certificatesStore).validated()
}

/**
 * Walks recursively from the given certificate up to a self-signed root, so the result lists that
 * certificate first and the root last. Throws IllegalStateException when no parent is found.
 */
private fun buildRemainingCertChain(currentCertificate: X509Certificate,
                                    certificatesStore: X509KeyStore): List<X509Certificate> {
    val result = listOf(currentCertificate)
    if (currentCertificate.isSelfSigned()) return result
    // The first alias whose subject matches wins, so alias order decides between certificates that
    // share a subject name.
    for (alias in certificatesStore.aliases()) {
        val certificate = certificatesStore.getCertificate(alias)
        if (certificate.isParentOf(currentCertificate)) {
            return result + buildRemainingCertChain(certificate, certificatesStore)
        }
    }
    throw IllegalStateException("The given key store does not consist the certificate chain that roots with the self-signed certificate.")
}

/**
 * The last element is used as the trust anchor, so the list must end with the root. An empty list
 * throws from last().
 */
private fun List<X509Certificate>.validated(): List<X509Certificate> {
    // Check that the chain is valid
    X509Utilities.validateCertificateChain(last(), this)
    logger.info("Constructed signing certificate chain of length $size: ${joinToString("->") { "[${it.subjectX500Principal.name}]" }}")
    logger.debug("Signing certificate chain:\n$this")
    return this
}

/**
 * Compares names only. Signatures are checked later, when the whole chain is validated.
 */
private fun X509Certificate.isParentOf(certificate: X509Certificate): Boolean = this.subjectX500Principal == certificate.issuerX500Principal

private fun X509Certificate.isSelfSigned(): Boolean = this.subjectX500Principal == this.issuerX500Principal
