// Stand-in for the platform's NamedCacheFactory (not available): the type of CordaPersistence's cache factory argument; no caller builds caches.
package net.corda.nodeapi.internal.persistence

interface NamedCacheFactory
