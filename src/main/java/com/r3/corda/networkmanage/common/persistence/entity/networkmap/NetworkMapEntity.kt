/*
 * JPA row for one signed network map, kept as serialized bytes together with the hash text of the
 * parameters it points at. Reading signedNetworkMap turns the bytes back into the signed map.
 */
package com.r3.corda.networkmanage.common.persistence.entity.networkmap

import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.deserialize
import net.corda.nodeapi.internal.network.NetworkMap
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * One signed network map of a network (null network id: the public one); the highest id per network
 * is the current map.
 */
@Entity
@Table(name = "network_map")
class NetworkMapEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "id")
        var id: Long? = null,

        @Column(name = "network_id", length = 36)
        var networkId: String? = null,

        @Lob
        @Column(name = "signed_network_map_bytes", nullable = false)
        var signedNetworkMapBytes: ByteArray = ByteArray(0),

        @Column(name = "network_parameters_hash", length = 64, nullable = false)
        var networkParametersHash: String = "",

        @Column(name = "created_at", nullable = false)
        var createdAt: Instant = Instant.now()
) {
    /**
     * Deserializes the stored bytes on every read, so each access repeats the work and returns a
     * new object; bytes of another type make the read throw.
     */
    val signedNetworkMap: SignedDataWithCert<NetworkMap> get() = signedNetworkMapBytes.deserialize()
}
