package com.r3.corda.networkmanage.common.persistence

import java.util.UUID

/**
 * Thrown when the requested private network does not exist.
 */
class InvalidPNMException(uuid: UUID) : PrivateNetworkMapStorageException("Private Network $uuid does not exist")
