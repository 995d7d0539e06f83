/*
 * Provides autoApprove, which wraps a signing request store so every saved request is approved at
 * once, with all other calls passed straight through.
 */
package com.r3.corda.networkmanage.shared.utils

import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Recorded as modifiedBy on anything approved automatically, both here and by the revocation
 * wrapper.
 */
const val AUTO_APPROVER = "Auto-approved"

/**
 * This storage, approving each new request as it is saved.
 */
fun CertificateSigningRequestStorage.autoApprove(): CertificateSigningRequestStorage {
    val storage = this
    return object : CertificateSigningRequestStorage by storage {
        override fun saveRequest(rawRequest: PKCS10CertificationRequest, pnm: PrivateNetworkGlobalEntity?): String {
            return storage.saveRequest(rawRequest, pnm).also { storage.approveRequest(it, AUTO_APPROVER) }
        }
    }
}
