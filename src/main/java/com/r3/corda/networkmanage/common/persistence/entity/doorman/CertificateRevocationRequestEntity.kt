/*
 * Maps a certificate revocation request row to JPA and converts it back to the API record. Status
 * and reason are stored as enum constant names, so renaming a constant of RequestStatus or
 * CRLReason would leave existing rows unreadable, while reordering constants does not affect these
 * columns. Every constructor parameter has a default, so JPA gets its no-argument constructor, and
 * modifiedAt takes the build time unless set.
 */
package com.r3.corda.networkmanage.common.persistence.entity.doorman

import com.r3.corda.networkmanage.api.model.CertificateRevocationRequestData
import com.r3.corda.networkmanage.api.model.RequestStatus
import net.corda.core.identity.CordaX500Name
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Table

/**
 * A certificate revocation request; the serial number is kept as decimal text.
 */
@Entity
@Table(name = "certificate_revocation_request")
class CertificateRevocationRequestEntity(
        @Id
        @Column(name = "request_id", length = 64)
        var requestId: String = "",

        @Column(name = "certificate_serial_number", length = 64, nullable = false)
        var certificateSerialNumber: String = "",

        @Column(name = "revocation_time")
        var revocationTime: Instant? = null,

        @Column(name = "legal_name", length = 512)
        var legalName: String? = null,

        @Enumerated(EnumType.STRING)
        @Column(name = "status", length = 16, nullable = false)
        var status: RequestStatus = RequestStatus.NEW,

        @Enumerated(EnumType.STRING)
        @Column(name = "reason", length = 32, nullable = false)
        var reason: CRLReason = CRLReason.UNSPECIFIED,

        @Column(name = "reporter", length = 512, nullable = false)
        var reporter: String = "",

        @Column(name = "modified_by", length = 512)
        var modifiedBy: String? = null,

        @Column(name = "remark", length = 2048)
        var remark: String? = null,

        @Column(name = "modified_at", nullable = false)
        var modifiedAt: Instant = Instant.now()
) {
    /**
     * Builds the API record field by field. The serial number text is parsed as decimal, so "1234"
     * becomes 1234 and any non-decimal text throws NumberFormatException. A stored legal name goes
     * through CordaX500Name.parse, which throws on a malformed name, and a null one stays null.
     * modifiedAt is not carried over.
     */
    fun toCertificateRevocationRequestData() = CertificateRevocationRequestData(
            requestId,
            BigInteger(certificateSerialNumber),
            revocationTime,
            legalName?.let { CordaX500Name.parse(it) },
            status,
            reason,
            reporter,
            modifiedBy,
            remark)
}
