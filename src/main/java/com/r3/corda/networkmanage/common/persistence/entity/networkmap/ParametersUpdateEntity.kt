/*
 * JPA row for one parameters update: the hash text of the new parameters, a description, an update
 * deadline and a flagDay switch that starts false. The network map signer announces the update
 * while flagDay is false and points the maps at the new parameters once it is true.
 */
package com.r3.corda.networkmanage.common.persistence.entity.networkmap

import net.corda.core.crypto.SecureHash
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

/**
 * An announced switch to new network parameters; [flagDay] is set when the switch may happen.
 */
@Entity
@Table(name = "parameters_update")
class ParametersUpdateEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "id")
        var id: Long? = null,

        @Column(name = "new_parameters_hash", length = 64, nullable = false)
        var newParametersHashValue: String = "",

        @Column(name = "description", length = 2048, nullable = false)
        var description: String = "",

        @Column(name = "update_deadline", nullable = false)
        var updateDeadline: Instant = Instant.now(),

        @Column(name = "flag_day", nullable = false)
        var flagDay: Boolean = false
) {
    /**
     * Parses the stored hash text on each read; malformed text throws here, not when the row is
     * saved.
     */
    val newParametersHash: SecureHash get() = SecureHash.parse(newParametersHashValue)
}
