package com.r3.corda.networkmanage.api.model

import com.r3.corda.networkmanage.api.workflow.WorkflowRequestData
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant

/**
 * A stored certificate revocation request. [revocationTime] is set when the request is first approved.
 */
@CordaSerializable
data class CertificateRevocationRequestData(val requestId: String,
                                            val certificateSerialNumber: BigInteger,
                                            val revocationTime: Instant?,
                                            val legalName: CordaX500Name?,
                                            val status: RequestStatus,
                                            val reason: CRLReason,
                                            val reporter: String,
                                            val modifiedBy: String?,
                                            val remark: String?) : WorkflowRequestData
