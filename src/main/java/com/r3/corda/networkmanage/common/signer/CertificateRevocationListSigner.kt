/*
 * Builds and signs an X.509 v2 CRL for one issuer label, then hands it to the repository for
 * storage. The signer's first chain certificate is the issuer, and each distinct serial number
 * gets one entry.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.common.sockets.StorageCertificateRevocationListRepository
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.slf4j.Logger
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.Date

/**
 * Signs the doorman CRL listing the revoked certificates, valid for [signInterval] and distributed at [crlDistributionUrl].
 */
class CertificateRevocationListSigner(private val repository: StorageCertificateRevocationListRepository,
                                      private val signInterval: Duration,
                                      private val crlDistributionUrl: URL,
                                      private val signer: Signer,
                                      private val logger: Logger) {
    /** Lists every approved and done request's certificate (with its reason and time), signs the list and stores it for [issuer]. */
    fun createSignedCRL(approvedRequests: Set<CertificateRevocationRequestData>,
                        revokedRequests: Set<CertificateRevocationRequestData>,
                        issuer: String) {
        // One instant serves as this update, the base of next update, the fallback revocation time
        // and the stored revokedAt, so they agree.
        val now = Instant.now()
        // Its subject names the CRL issuer and its public key gives the authority key identifier.
        val issuerCertificate = signer.certificateChain.first()
        // Next update is now plus signInterval, e.g. 10:00 plus one hour gives 11:00. The
        // distribution point extension is critical and limited to neither user nor CA
        // certificates.
        val builder = X509v2CRLBuilder(X500Name.getInstance(issuerCertificate.subjectX500Principal.encoded), Date.from(now))
                .setNextUpdate(Date.from(now + signInterval))
                .addExtension(Extension.authorityKeyIdentifier, false, JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerCertificate))
                .addExtension(Extension.issuingDistributionPoint, true, IssuingDistributionPoint(DistributionPointName(
                        GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionUrl.toString()))), false, false))
        (approvedRequests + revokedRequests).distinctBy { it.certificateSerialNumber }.forEach {
            // The set sum keeps insertion order and distinctBy keeps the first entry per serial,
            // so an approved request wins over a done one for the same certificate. A missing time
            // falls back to now; CRLReason ordinals match X.509 reason codes, e.g. KEY_COMPROMISE
            // is 1.
            builder.addCRLEntry(it.certificateSerialNumber, Date.from(it.revocationTime ?: now), it.reason.ordinal)
        }
        val crl = JcaX509CRLConverter().getCRL(builder.build(signer.contentSigner()))
        repository.saveCertificateRevocationList(crl, issuer, issuerCertificate.subjectX500Principal.name, now)
        // The counts are the input set sizes, taken before duplicate serial numbers are dropped.
        logger.info("Signed the $issuer CRL with ${approvedRequests.size} newly approved and ${revokedRequests.size} earlier revocations")
    }
}
