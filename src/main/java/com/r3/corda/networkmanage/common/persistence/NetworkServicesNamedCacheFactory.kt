package com.r3.corda.networkmanage.common.persistence

import net.corda.nodeapi.internal.persistence.NamedCacheFactory

/**
 * The cache factory handed to the persistence layer; no named caches are used.
 */
class NetworkServicesNamedCacheFactory : NamedCacheFactory
