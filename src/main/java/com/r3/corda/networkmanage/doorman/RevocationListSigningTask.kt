/*
 * Runs one signing round: waits for the revocation service connection, fetches CRRs with APPROVED
 * and DONE status, and passes both lists to the signer to create a signed CRL.
 */
package com.r3.corda.networkmanage.doorman

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.signer.CertificateRevocationListSigner
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusResponseMessage

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class RevocationListSigningTask(private val client: RevocationServiceClient, private val signer: CertificateRevocationListSigner) : () -> Unit {
    override fun invoke() {
        try {
            // Only a timeout from this five-second wait reaches the outer catch, because each list
            // fetch below catches its own timeout.
            client.waitForConnection().get(5L, TimeUnit.SECONDS)
            val approvedCRRs = client.crrsByStatus(RequestStatus.APPROVED)
            // Both requests are issued before either reply is awaited; the waits run one after
            // another, so a round can block about 65 seconds (5 + 30 + 30).
            val doneCRRs = client.crrsByStatus(RequestStatus.DONE)
            // A timed-out fetch yields null instead of ending the round, so the other list is
            // still read.
            val approvedCRRData = try {
                (requireNotNull(approvedCRRs.get(30L, TimeUnit.SECONDS)) as CrrsByStatusResponseMessage).data
            } catch (e: TimeoutException) {
                NetworkManagementServer.logger.warn("Local signer timed out fetching approved CRR list from server")
                null
            }
            val doneCRRData = try {
                (requireNotNull(doneCRRs.get(30L, TimeUnit.SECONDS)) as CrrsByStatusResponseMessage).data
            } catch (e: TimeoutException) {
                NetworkManagementServer.logger.warn("Local signer timed out fetching done CRR list from server")
                null
            }
            // A CRL is signed only when both lists arrived; otherwise the round ends after the
            // timeout warnings.
            if (approvedCRRData != null && doneCRRData != null) {
                signer.createSignedCRL(approvedCRRData, doneCRRData, "DOORMAN")
            }
        } catch (e: TimeoutException) {
            NetworkManagementServer.logger.warn("Local signer currently not connected to revocation service")
        }
    }
}
