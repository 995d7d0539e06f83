/*
 * Keeps private network records in the network-map database. It can create them, look one up by
 * UUID, list them all and check auto-enrolment before a node joins.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import com.r3.corda.networkmanage.common.persistence.InvalidPNMException
import com.r3.corda.networkmanage.common.persistence.PNMNotAutoJoinable
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapStorage
import com.r3.corda.networkmanage.common.persistence.entity.networkmap.PrivateNetworkEntity
import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.util.UUID

class PersistentPrivateNetworkMapStorage(private val database: CordaPersistence) : PrivateNetworkMapStorage {
    override fun getPrivateNetworkMapInfo(uuid: UUID): PrivateNetworkEntity? = database.transaction {
        session.find(PrivateNetworkEntity::class.java, uuid.toString())
    }

    /**
     * Only the lookup runs in a transaction; the checks then read fields of the entity it
     * returned.
     */
    override fun validatePrivateNetworkMapAsAutoJoinable(uuid: UUID): PrivateNetworkEntity {
        val entity = getPrivateNetworkMapInfo(uuid) ?: throw InvalidPNMException(uuid)
        if (!entity.autoEnrol) throw PNMNotAutoJoinable(uuid)
        return entity
    }

    override fun newPrivateNetwork(uuid: UUID, name: String, autoEnrol: Boolean): PrivateNetworkEntity = database.transaction {
        // The saved entity is returned, and its id is the UUID string the caller passed in.
        PrivateNetworkEntity(uuid.toString(), name, autoEnrol).also { session.save(it) }
    }

    override fun getPrivateNetworks(): List<PrivateNetworkEntity> = database.transaction {
        session.createQuery("from PrivateNetworkEntity", PrivateNetworkEntity::class.java).resultList
    }
}
