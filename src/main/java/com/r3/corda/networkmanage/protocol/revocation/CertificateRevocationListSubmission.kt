package com.r3.corda.networkmanage.protocol.revocation

import java.security.cert.X509CRL
import java.time.Instant
import net.corda.core.serialization.CordaSerializable

/**
 * A signed CRL sent for storage, with who signed it and when.
 */
@CordaSerializable
data class CertificateRevocationListSubmission(val crl: X509CRL, val signedBy: String, val revokedAt: Instant)
