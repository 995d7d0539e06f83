// Stand-in for the platform's X509Utilities (not available): certificates built with BouncyCastle (bcpkix), keys and PKIX validation from the JDK.
package net.corda.nodeapi.internal.crypto

import net.corda.core.crypto.newSecureRandom
import net.corda.core.crypto.signatureAlgorithm
import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

object X509Utilities {
    val DEFAULT_VALIDITY: Duration = Duration.ofDays(3650)

    /** An EC key pair on secp256r1. */
    fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun createSelfSignedCACertificate(subject: X500Principal, keyPair: KeyPair, validity: Duration = DEFAULT_VALIDITY): X509Certificate =
            build(subject, contentSigner(keyPair.private), subject, keyPair.public, validity, null, null)

    /** A certificate for [subjectPublicKey] carrying [certRole], signed through [issuerSigner], with an optional CRL distribution point URL. */
    fun createCertificate(certRole: CertRole,
                          issuerCertificate: X509Certificate,
                          issuerSigner: ContentSigner,
                          subject: X500Principal,
                          subjectPublicKey: PublicKey,
                          validity: Duration = DEFAULT_VALIDITY,
                          crlDistPoint: String? = null): X509Certificate =
            build(issuerCertificate.subjectX500Principal, issuerSigner, subject, subjectPublicKey, validity, certRole, crlDistPoint)

    fun contentSigner(key: PrivateKey): ContentSigner = JcaContentSignerBuilder(signatureAlgorithm(key.algorithm)).build(key)

    private fun build(issuer: X500Principal, signer: ContentSigner, subject: X500Principal, subjectPublicKey: PublicKey,
                      validity: Duration, certRole: CertRole?, crlDistPoint: String?): X509Certificate {
        val now = Instant.now()
        // The validity runs from now for the full duration and is not limited to the issuer
        // certificate's validity period, whereas Corda clips a new certificate's window to its
        // issuer's.
        val builder = JcaX509v3CertificateBuilder(issuer, BigInteger(64, newSecureRandom()), Date.from(now), Date.from(now + validity), subject, subjectPublicKey)
        // Only basic constraints, the role and the CRL distribution point are added; Corda's
        // certificates also carry key usage, extended key usage and a subject key identifier.
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(certRole == null || certRole.isCA))
        certRole?.let { builder.addExtension(CertRole.OID, false, ASN1Integer(it.ordinal.toLong())) }
        crlDistPoint?.let {
            val name = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, it)))
            builder.addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(DistributionPoint(name, null, null))))
        }
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    fun buildCertPath(certificates: List<X509Certificate>): CertPath = CertificateFactory.getInstance("X.509").generateCertPath(certificates)

    /** Throws unless [certificates] (leaf first) chain up to [trustedRoot], each issued by the next; revocation is not checked. */
    fun validateCertificateChain(trustedRoot: X509Certificate, certificates: List<X509Certificate>) {
        require(certificates.isNotEmpty()) { "Certificate chain is empty" }
        val parameters = PKIXParameters(setOf(TrustAnchor(trustedRoot, null))).apply { isRevocationEnabled = false }
        CertPathValidator.getInstance("PKIX").validate(buildCertPath(certificates), parameters)
    }
}

fun KeyStore.getX509Certificate(alias: String): X509Certificate =
        requireNotNull(getCertificate(alias) as? X509Certificate) { "No X.509 certificate under alias '$alias'" }
