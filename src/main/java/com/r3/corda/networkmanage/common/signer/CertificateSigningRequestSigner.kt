/*
 * Turns PKCS#10 requests into node CA certificates issued by the signer's first chain certificate
 * and stores each resulting path through the repository. Requests are signed one at a time, each
 * in its own try block.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.sockets.StorageCertificateSigningRequestRepository
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.slf4j.Logger
import java.net.URL
import java.time.Duration
import javax.security.auth.x500.X500Principal

/**
 * Issues each approved request a node CA certificate under the doorman CA and stores its path, which makes the request DONE.
 */
class CertificateSigningRequestSigner(private val repository: StorageCertificateSigningRequestRepository,
                                      private val crlDistributionPoint: URL?,
                                      private val duration: Duration,
                                      private val signer: Signer,
                                      private val logger: Logger) {
    /**
     * Keys the approved requests by request id and signs them all.
     */
    fun signCertificateSigningRequests() = signRequests(repository.getApprovedRequests().associate { it.requestId to it.request })

    /** Signs each request by its id; a request that fails is logged and left APPROVED. */
    fun signRequests(requests: Map<String, PKCS10CertificationRequest>) {
        // The first chain certificate issues every certificate in this run.
        val issuer = signer.certificateChain.first()
        requests.forEach { (requestId, request) ->
            try {
                // Subject and public key come from the request, validity lasts duration, and the
                // distribution point URL, if any, is passed as text.
                val certificate = X509Utilities.createCertificate(CertRole.NODE_CA, issuer, signer.contentSigner(),
                        X500Principal(request.subject.encoded), JcaPKCS10CertificationRequest(request).publicKey,
                        duration, crlDistributionPoint?.toString())
                // The path starts with the new certificate, followed by the signer's whole chain.
                val certPath = X509Utilities.buildCertPath(listOf(certificate) + signer.certificateChain)
                // Records the issuer's subject name as the signer.
                repository.putCertificatePath(requestId, certPath, issuer.subjectX500Principal.name)
                logger.info("Issued a node CA certificate for request $requestId (${request.subject})")
            } catch (e: Exception) {
                // Catches any exception, so one bad request does not stop the rest.
                logger.error("Could not sign request $requestId: ${e.message}", e)
            }
        }
    }
}
