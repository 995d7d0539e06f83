package com.r3.corda.networkmanage.common.persistence

import java.util.UUID

/**
 * Thrown when the requested private network cannot be auto joined.
 */
class PNMNotAutoJoinable(uuid: UUID) : PrivateNetworkMapStorageException("Private Network $uuid is not set to allow auto joining")
