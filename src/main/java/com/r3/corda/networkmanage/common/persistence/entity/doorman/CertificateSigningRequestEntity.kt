/*
 * JPA row for a certificate signing request, holding the raw DER request, the public key hash and
 * legal name as indexed text for lookups, and, once issued, the encoded certificate path.
 * toCertificateSigningRequest turns the row back into the API record, parsing each stored form.
 * Status and rejection reason are stored as enum names, and the private network is a many-to-one
 * reference to the doorman's private network row.
 */
package com.r3.corda.networkmanage.common.persistence.entity.doorman

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.api.model.CertificateSigningRequestRejectionReason
import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.common.utils.buildCertPath
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.JoinColumn
import javax.persistence.Lob
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A certificate signing request with, once signed, its certificate path (PkiPath encoding).
 */
@Entity
@Table(name = "certificate_signing_request", indexes = [
    Index(name = "csr_public_key_hash_idx", columnList = "public_key_hash"),
    Index(name = "csr_legal_name_idx", columnList = "legal_name")])
/**
 * Every constructor parameter has a default, so Kotlin also emits the no-argument constructor JPA
 * needs; createdAt and modifiedAt take the time the object is built unless set.
 */
class CertificateSigningRequestEntity(
        @Id
        @Column(name = "request_id", length = 64)
        var requestId: String = "",

        @Column(name = "legal_name", length = 512)
        var legalName: String? = null,

        @Column(name = "public_key_hash", length = 64, nullable = false)
        var publicKeyHash: String = "",

        @Enumerated(EnumType.STRING)
        @Column(name = "status", length = 16, nullable = false)
        var status: RequestStatus = RequestStatus.NEW,

        @Lob
        @Column(name = "request_bytes", nullable = false)
        var requestBytes: ByteArray = ByteArray(0),

        @Column(name = "remark", length = 2048)
        var remark: String? = null,

        @Column(name = "modified_by", length = 512)
        var modifiedBy: String? = null,

        @Enumerated(EnumType.STRING)
        @Column(name = "rejection_reason", length = 32)
        var rejectionReason: CertificateSigningRequestRejectionReason? = null,

        @Lob
        @Column(name = "cert_path_bytes")
        var certPathBytes: ByteArray? = null,

        @ManyToOne
        @JoinColumn(name = "private_network")
        var privateNetwork: PrivateNetworkGlobalEntity? = null,

        @Column(name = "created_at", nullable = false)
        var createdAt: Instant = Instant.now(),

        @Column(name = "modified_at", nullable = false)
        var modifiedAt: Instant = Instant.now()
) {
    // Parses each stored form: the legal name through CordaX500Name.parse (null stays null), the
    // hash text through SecureHash.parse, the DER bytes through the PKCS10CertificationRequest
    // constructor, and the path bytes through buildCertPath only when present. Malformed stored
    // data throws here rather than when it was saved. The private network becomes its UUID, which
    // throws if the stored id is not UUID text.
    fun toCertificateSigningRequest() = CertificateSigningRequest(
            requestId,
            legalName?.let { CordaX500Name.parse(it) },
            SecureHash.parse(publicKeyHash),
            status,
            PKCS10CertificationRequest(requestBytes),
            remark,
            modifiedBy,
            rejectionReason,
            certPathBytes?.let { buildCertPath(it) },
            privateNetwork?.networkId)
}
