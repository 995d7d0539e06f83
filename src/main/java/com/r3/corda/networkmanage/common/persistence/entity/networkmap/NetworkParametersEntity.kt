/*
 * JPA row for network parameters. The typed views hash, networkParameters and signature are
 * derived from the stored text and bytes on each read and are not cached, so callers needing one
 * repeatedly should keep it.
 */
package com.r3.corda.networkmanage.common.persistence.entity.networkmap

import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.deserialize
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * Network parameters as serialized bytes, keyed by the SHA-256 of those bytes, with an optional
 * signature over them. The highest id is the latest saved.
 */
@Entity
@Table(name = "network_parameters")
class NetworkParametersEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "id")
        var id: Long? = null,

        @Column(name = "hash", length = 64, nullable = false, unique = true)
        var hashValue: String = "",

        @Lob
        @Column(name = "parameters_bytes", nullable = false)
        var parametersBytes: ByteArray = ByteArray(0),

        @Lob
        @Column(name = "signature_bytes")
        var signatureBytes: ByteArray? = null,

        @Column(name = "created_at", nullable = false)
        var createdAt: Instant = Instant.now()
) {
    /**
     * Parses the stored hex text each time; malformed text throws here, not when the row is saved.
     */
    val hash: SecureHash get() = SecureHash.parse(hashValue)
    /**
     * Deserializes the stored bytes, the same bytes a signature over the parameters covers.
     */
    val networkParameters: NetworkParameters get() = parametersBytes.deserialize()
    /**
     * Null when no signature bytes are stored; otherwise they are deserialized on each read.
     */
    val signature: DigitalSignatureWithCert? get() = signatureBytes?.deserialize()
}
