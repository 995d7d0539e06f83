/*
 * Wraps a revocation request store so that every saved request is approved at once under the
 * AUTO_APPROVER name, while all other calls pass straight through to the wrapped store by
 * delegation.
 */
package com.r3.corda.networkmanage.shared.persistence

import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.shared.utils.AUTO_APPROVER
import net.corda.nodeapi.internal.network.CertificateRevocationRequest

/**
 * [storage], approving each new revocation request as it is saved.
 */
class ApproveAllCertificateRevocationRequestStorage(private val storage: CertificateRevocationRequestStorage) : CertificateRevocationRequestStorage by storage {
    override fun saveRevocationRequest(request: CertificateRevocationRequest): String {
        // The save must run first, because approval is addressed by the id that the save returns.
        return storage.saveRevocationRequest(request).also { storage.approveRevocationRequest(it, AUTO_APPROVER) }
    }
}
