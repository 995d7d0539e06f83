// Stand-in for the platform's PartyAndCertificate (not available): a JDK CertPath whose first certificate is the identity's.
package net.corda.core.identity

import net.corda.core.serialization.CordaSerializable
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.X509Certificate

@CordaSerializable
data class PartyAndCertificate(val certPath: CertPath) {
    val certificate: X509Certificate get() = certPath.certificates[0] as X509Certificate
    val name: CordaX500Name get() = CordaX500Name.build(certificate.subjectX500Principal)
    val owningKey: PublicKey get() = certificate.publicKey
}
