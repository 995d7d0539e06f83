package com.r3.corda.networkmanage.common.persistence.entity.doorman

import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * One signed revocation list (DER) of an issuer; the newest row per issuer is the current one.
 */
@Entity
@Table(name = "certificate_revocation_list")
class CertificateRevocationListEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "id")
        var id: Long? = null,

        @Column(name = "crl_issuer", length = 64, nullable = false)
        var crlIssuer: String = "",

        @Lob
        @Column(name = "crl_bytes", nullable = false)
        var crlBytes: ByteArray = ByteArray(0),

        @Column(name = "signed_by", length = 512, nullable = false)
        var signedBy: String = "",

        @Column(name = "revoked_at", nullable = false)
        var revokedAt: Instant = Instant.now()
)
