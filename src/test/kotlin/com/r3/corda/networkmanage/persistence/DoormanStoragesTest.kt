/*
 * Tests the doorman's persistent request storages against an in-memory database. Certificate
 * signing requests (CSRs) are taken through their status changes, rejected through
 * InternalCsrWorkflow and looked up by key. Revocation requests (CRRs) are raised against a
 * certificate issued by issued(). Private networks are checked for auto-join. With JUnit's default
 * per-method lifecycle, every test gets a fresh class instance, so each test has its own database
 * and storages, and close() shuts that database after the test.
 */
package com.r3.corda.networkmanage.persistence

import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason.DUPLICATE_LEGAL_NAME
import com.r3.corda.networkmanage.api.model.RejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus.*
import com.r3.corda.networkmanage.certificationRequest
import com.r3.corda.networkmanage.common.persistence.InvalidPNMException
import com.r3.corda.networkmanage.common.persistence.PNMNotAutoJoinable
import com.r3.corda.networkmanage.doorman.workflow.InternalCsrWorkflow
import com.r3.corda.networkmanage.shared.persistence.NetworkManagementSchemaServices.DoormanSchemaV1
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapGlobalStorage
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.CertificateRevocationRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.KeyPair
import java.security.cert.CRLReason
import java.security.cert.X509Certificate
import java.util.UUID
import javax.security.auth.x500.X500Principal

class DoormanStoragesTest {
    /**
     * testDatabase names each database with a random UUID, so no test sees rows left by another.
     */
    private val database = testDatabase(DoormanSchemaV1)
    private val csrStorage = PersistentCertificateSigningRequestStorage(database)
    private val crrStorage = PersistentCertificateRevocationRequestStorage(database)
    /**
     * The only legal name used. Its string form is both the CSR subject and the certificate
     * principal, so the first test can expect the stored legalName to equal it.
     */
    private val name = CordaX500Name.parse("O=Bank, L=London, C=GB")

    @AfterEach
    fun close() = database.close()

    /**
     * The key pair can be passed in so a caller can later make a certificate for the same key and
     * find the request by the key's hash.
     */
    private fun csr(keyPair: KeyPair = X509Utilities.generateKeyPair()) = certificationRequest("$name", keyPair)

    /**
     * The request names a CSR by id, not a serial. The CRR test expects the stored
     * certificateSerialNumber to equal the serial of that CSR's certificate.
     */
    private fun crr(csrRequestId: String) = CertificateRevocationRequest(csrRequestId = csrRequestId, reason = CRLReason.KEY_COMPROMISE, reporter = "reporter")

    /** A DONE request and its certificate. */
    private fun issued(keyPair: KeyPair = X509Utilities.generateKeyPair()): Pair<String, X509Certificate> {
        // A null private network saves an ordinary request.
        val id = csrStorage.saveRequest(csr(keyPair), null)
        csrStorage.approveRequest(id, "alice")
        // Self-signed with the CSR's own key pair, so the certificate's public key is the one the
        // request was saved with.
        val certificate = X509Utilities.createSelfSignedCACertificate(X500Principal("$name"), keyPair)
        // The first test shows this step moves an APPROVED request to DONE, with "signer" as
        // modifiedBy.
        csrStorage.putCertificatePath(id, X509Utilities.buildCertPath(listOf(certificate)), "signer")
        return id to certificate
    }

    /**
     * One CSR goes NEW, TICKET_CREATED, APPROVED, DONE. A second approval (bob) must leave
     * modifiedBy as alice. A third (carol) after the certificate is stored must leave the request
     * DONE and modified by "signer".
     */
    @Test
    fun `CSR moves through ticket, approval and certificate, and is found by its key`() {
        val keyPair = X509Utilities.generateKeyPair()
        val id = csrStorage.saveRequest(csr(keyPair), null)
        assertEquals(NEW, csrStorage.getRequest(id)!!.status)
        csrStorage.markRequestTicketCreated(id)
        assertEquals(TICKET_CREATED, csrStorage.getRequest(id)!!.status)
        csrStorage.approveRequest(id, "alice")
        csrStorage.approveRequest(id, "bob")
        assertEquals(APPROVED to "alice", csrStorage.getRequest(id)!!.run { status to modifiedBy })
        val certificate = X509Utilities.createSelfSignedCACertificate(X500Principal("$name"), keyPair)
        csrStorage.putCertificatePath(id, X509Utilities.buildCertPath(listOf(certificate)), "signer")
        csrStorage.approveRequest(id, "carol")
        // Looked up by the SHA-256 of the public key's encoded bytes rather than by request id.
        // The same request must come back with its id, status, name and one-certificate path.
        val stored = csrStorage.getRequest(SecureHash.sha256(keyPair.public.encoded))!!
        assertEquals(listOf(id, DONE, "signer", name, certificate),
                listOf(stored.requestId, stored.status, stored.modifiedBy, stored.legalName, stored.certPath!!.certificates.single()))
        // The database is empty apart from this request, so DONE must hold exactly it.
        assertEquals(setOf(stored), csrStorage.retrieveRequests(DONE))
    }

    @Test
    fun `CSR rejected with UNKNOWN stores no reason, a real reason is stored`() {
        // reject returns the updated request, which the assertions expect to be non-null.
        val workflow = InternalCsrWorkflow(csrStorage)
        val unknown = workflow.reject(csrStorage.saveRequest(csr(), null), "bob", RejectionReason.UNKNOWN, "no reason")!!
        // UNKNOWN is stored as a null rejectionReason, while the remark and the rejecting user are
        // kept.
        assertEquals(listOf(REJECTED, null, "no reason", "bob"), listOf(unknown.status, unknown.rejectionReason, unknown.remark, unknown.modifiedBy))
        // A real reason is kept even when the remark is null.
        val duplicate = workflow.reject(csrStorage.saveRequest(csr(), null), "bob", DUPLICATE_LEGAL_NAME, null)!!
        assertEquals(REJECTED to DUPLICATE_LEGAL_NAME, duplicate.status to duplicate.rejectionReason)
    }

    @Test
    fun `CRR approved, and rejected with a remark`() {
        val (csrId, certificate) = issued()
        val id = crrStorage.saveRevocationRequest(crr(csrId))
        // The CRR starts NEW, and its serial is resolved from the CSR's certificate.
        assertEquals(NEW to certificate.serialNumber, crrStorage.getRevocationRequest(id)!!.run { status to certificateSerialNumber })
        crrStorage.approveRevocationRequest(id, "alice")
        // Approval is expected to set a revocation time.
        assertNotNull(crrStorage.getRevocationRequest(id)!!.revocationTime)
        // A second CRR for the same CSR is accepted alongside the approved one.
        val rejectedId = crrStorage.saveRevocationRequest(crr(csrId))
        crrStorage.rejectRevocationRequest(rejectedId, "bob", "not compromised")
        assertEquals(REJECTED to "not compromised", crrStorage.getRevocationRequest(rejectedId)!!.run { status to remark })
    }

    @Test
    fun `private network auto-join accepted, refused and unknown`() {
        val pnmStorage = PersistentPrivateNetworkMapGlobalStorage(database)
        val (open, closed) = UUID.randomUUID() to UUID.randomUUID()
        pnmStorage.newPrivateNetwork(open, "open", true)
        pnmStorage.newPrivateNetwork(closed, "closed", false)
        // The validation result is passed straight to saveRequest. The request must come back with
        // the open network's UUID as its privateNetwork.
        val id = csrStorage.saveRequest(csr(), pnmStorage.validatePrivateNetworkMapAsAutoJoinable(open))
        assertEquals(open, csrStorage.getRequest(id)!!.privateNetwork)
        // A network created with auto-join false throws PNMNotAutoJoinable. A UUID never created
        // throws InvalidPNMException.
        assertThrows<PNMNotAutoJoinable> { pnmStorage.validatePrivateNetworkMapAsAutoJoinable(closed) }
        assertThrows<InvalidPNMException> { pnmStorage.validatePrivateNetworkMapAsAutoJoinable(UUID.randomUUID()) }
    }
}
