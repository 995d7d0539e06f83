package com.r3.corda.networkmanage.common.persistence

import java.security.cert.X509CRL
import java.time.Instant

/**
 * Signed revocation lists by issuer label (e.g. DOORMAN_CRL_ISSUER).
 */
interface CertificateRevocationListStorage {
    /** The newest list saved for the issuer, or null. */
    fun getCertificateRevocationList(crlIssuer: String): X509CRL?

    /**
     * Saves [crl] as the issuer's newest list. For the doorman issuer, the APPROVED revocation
     * requests whose serial numbers the list holds become DONE.
     */
    fun saveCertificateRevocationList(crl: X509CRL, crlIssuer: String, signedBy: String, revokedAt: Instant)
}
