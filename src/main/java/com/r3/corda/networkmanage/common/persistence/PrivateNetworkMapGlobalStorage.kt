package com.r3.corda.networkmanage.common.persistence

import com.r3.corda.networkmanage.common.persistence.entity.doorman.PrivateNetworkGlobalEntity
import java.util.UUID

/**
 * Global private network records by UUID. Validation either returns the record or throws, so a
 * returned entity is never null; PNMNotAutoJoinable is a PrivateNetworkMapStorageException.
 */
interface PrivateNetworkMapGlobalStorage {

    /**
     * Validates a Private Network Map UUID to check if it allows for auto joining.
     *
     * @param uuid The Private Network Map UUID.
     *
     * @throws PrivateNetworkMapStorageException Thrown when the requested Private Network Map record does not exist or
     * if the records does exist but is not set to allow auto joining.
     */
    @Throws(InvalidPNMException::class, PNMNotAutoJoinable::class)
    fun validatePrivateNetworkMapAsAutoJoinable(uuid: UUID): PrivateNetworkGlobalEntity

    /**
     * Creates a new Private Network Map record.
     *
     * @param uuid The Private Network Map UUID.
     * @param name The name of the Private Network Map.
     * @param autoEnrol Whether auto joining into private network is allowed.
     */
    fun newPrivateNetwork(uuid: UUID, name: String, autoEnrol: Boolean)
}
