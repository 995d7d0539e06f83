package com.r3.corda.networkmanage.api.model

import com.r3.corda.networkmanage.api.workflow.WorkflowRequestData
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.CertPath
import java.util.UUID

/**
 * A stored certificate signing request. [publicKeyHash] is the SHA-256 of the requested public key's
 * encoded form; [certPath] is set once the certificate is issued (status DONE).
 */
@CordaSerializable
data class CertificateSigningRequest(val requestId: String,
                                     val legalName: CordaX500Name?,
                                     val publicKeyHash: SecureHash,
                                     val status: RequestStatus,
                                     val request: PKCS10CertificationRequest,
                                     val remark: String?,
                                     val modifiedBy: String?,
                                     val rejectionReason: CertificateSigningRequestRejectionReason?,
                                     val certPath: CertPath?,
                                     val privateNetwork: UUID?) : WorkflowRequestData
