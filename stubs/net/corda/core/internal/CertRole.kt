// Stand-in for the platform's CertRole (not available): the role is a non-critical certificate extension under an OID of this project's own (a 2.25 UUID OID), read and written with BouncyCastle.
package net.corda.core.internal

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import java.security.cert.X509Certificate

/** [isCA]: the certificate may issue further certificates. */
enum class CertRole(val isCA: Boolean) {
    DOORMAN_CA(true),
    NETWORK_MAP(false),
    NODE_CA(true),
    LEGAL_IDENTITY(false);

    companion object {
        val OID = ASN1ObjectIdentifier("2.25.174471482581274181945000090653764820388")

        /** The role the certificate carries, or null if it carries none. */
        fun extract(certificate: X509Certificate): CertRole? {
            val extension = certificate.getExtensionValue(OID.id) ?: return null
            val ordinal = ASN1Integer.getInstance(ASN1OctetString.getInstance(extension).octets).intValueExact()
            return values().getOrNull(ordinal) ?: throw IllegalArgumentException("Unknown certificate role $ordinal")
        }
    }
}
