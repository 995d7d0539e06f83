package com.r3.corda.networkmanage.common.persistence

/**
 * Base class for Exceptions pertinent to this module.
 */
abstract class PrivateNetworkMapStorageException(message: String) : Exception(message)
