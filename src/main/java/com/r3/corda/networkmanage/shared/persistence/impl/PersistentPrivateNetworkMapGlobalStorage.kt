/*
 * Creates private networks in the doorman database and, before a node joins one, checks that the
 * network exists and allows automatic enrolment.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.common.persistence.InvalidPNMException
import com.r3.corda.networkmanage.common.persistence.PNMNotAutoJoinable
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapGlobalStorage
import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.util.UUID

class PersistentPrivateNetworkMapGlobalStorage(private val database: CordaPersistence) : PrivateNetworkMapGlobalStorage {
    override fun validatePrivateNetworkMapAsAutoJoinable(uuid: UUID): PrivateNetworkGlobalEntity = database.transaction {
        // A missing network throws InvalidPNMException and one with autoEnrol off throws
        // PNMNotAutoJoinable, so only a joinable entity is returned.
        val entity = session.find(PrivateNetworkGlobalEntity::class.java, uuid.toString()) ?: throw InvalidPNMException(uuid)
        if (!entity.autoEnrol) throw PNMNotAutoJoinable(uuid)
        entity
    }

    override fun newPrivateNetwork(uuid: UUID, name: String, autoEnrol: Boolean) = database.transaction {
        session.save(PrivateNetworkGlobalEntity(uuid.toString(), name, autoEnrol))
        Unit
    }
}
