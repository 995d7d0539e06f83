/*
 * Fixed reasons for rejecting a certificate signing request; the entity stores them by name.
 */
package com.r3.corda.networkmanage.api.model

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
enum class CertificateSigningRequestRejectionReason : RejectionReason {
    DUPLICATE_PUBLIC_KEY, DUPLICATE_LEGAL_NAME, INVALID_LEGAL_NAME, REJECTED_BY_USER
}
