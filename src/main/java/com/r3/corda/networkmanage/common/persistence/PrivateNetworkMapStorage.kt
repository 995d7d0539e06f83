package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.common.persistence.entity.networkmap.PrivateNetworkEntity
import java.util.UUID

/**
 * Private network records by UUID. Unlike the global storage, validation declares a nullable
 * result, so callers must handle null as well as InvalidPNMException and PNMNotAutoJoinable.
 * newPrivateNetwork returns the created entity.
 */
interface PrivateNetworkMapStorage {

    /**
     * Get Private Network Map information.
     */
    fun getPrivateNetworkMapInfo(uuid: UUID): PrivateNetworkEntity?

    /**
     * Validates a Private Network Map UUID to check if it allows for auto joining.
     *
     * @param uuid The Private Network Map UUID.
     *
     * @throws PrivateNetworkMapStorageException Thrown when the requested Private Network Map record does not exist or
     * if the records does exist but is not set to allow auto joining.
     */
    @Throws(InvalidPNMException::class, PNMNotAutoJoinable::class)
    fun validatePrivateNetworkMapAsAutoJoinable(uuid: UUID): PrivateNetworkEntity?

    /**
     * Creates a new Private Network Map record.
     *
     * @param uuid The Private Network Map UUID.
     * @param name The name of the Private Network Map.
     * @param autoEnrol Whether auto joining into the private network is allowed.
     */
    fun newPrivateNetwork(uuid: UUID, name: String, autoEnrol: Boolean): PrivateNetworkEntity

    /**
     * Get current Private Networks in the PNM.
     */
    fun getPrivateNetworks(): List<PrivateNetworkEntity>
}
