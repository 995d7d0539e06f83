// Stand-in for the platform's CertificateRevocationRequest (not available): a plain data class.
package net.corda.nodeapi.internal.network

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable
import java.math.BigInteger
import java.security.cert.CRLReason

/** Names the certificate to revoke by at least one of serial number, CSR request id or legal name. */
@CordaSerializable
data class CertificateRevocationRequest(val certificateSerialNumber: BigInteger? = null,
                                        val csrRequestId: String? = null,
                                        val legalName: CordaX500Name? = null,
                                        val reason: CRLReason,
                                        val reporter: String) {
    init {
        require(certificateSerialNumber != null || csrRequestId != null || legalName != null) {
            "At least one of certificate serial number, CSR request id or legal name must be given"
        }
    }
}
