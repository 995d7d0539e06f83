package com.r3.corda.networkmanage.common.persistence.entity.networkmap

import java.util.UUID
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/**
 * A private network as the network map knows it, keyed by its UUID (as text).
 */
@Entity
@Table(name = "private_network")
class PrivateNetworkEntity(
        @Id
        @Column(name = "network_id", length = 36)
        var id: String = "",

        @Column(name = "name", nullable = false)
        var name: String = "",

        @Column(name = "auto_enrol", nullable = false)
        var autoEnrol: Boolean = false
) {
    val networkId: UUID get() = UUID.fromString(id)
}
