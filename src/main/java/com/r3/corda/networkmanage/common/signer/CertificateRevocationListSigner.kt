package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.common.sockets.StorageCertificateRevocationListRepository
import com.r3.corda.networkmanage.doorman.RevocationListSigningTask
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import org.slf4j.Logger
import java.net.URL
import java.time.Duration

/**
 * Signs the doorman CRL listing the revoked certificates, valid for [signInterval] and distributed at [crlDistributionUrl].
 */
class CertificateRevocationListSigner(private val repository: StorageCertificateRevocationListRepository,
                                      private val signInterval: Duration,
                                      private val crlDistributionUrl: URL,
                                      private val signer: Signer,
                                      private val logger: Logger) {
    /** Fetches the approved and done requests through [client] and signs them (see [RevocationListSigningTask]). */
    fun createSignedCRL(client: RevocationServiceClient) = RevocationListSigningTask(client, this).invoke()

    fun createSignedCRL(approvedRequests: Set<CertificateRevocationRequestData>,
                        revokedRequests: Set<CertificateRevocationRequestData>,
                        issuer: String) {
        TODO("Revocation: HTTP service, socket service, workflow and CRL signer")
    }
}
