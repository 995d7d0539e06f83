package com.r3.corda.networkmanage.common.sockets

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage

/**
 * The network maps and parameters the network map signer reads and stores, backed by the storage.
 */
class StorageNetworkMapRepository(private val networkMapStorage: NetworkMapStorage)
