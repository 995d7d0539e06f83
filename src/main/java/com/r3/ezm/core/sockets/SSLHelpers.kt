/*
 * Holds the allowed TLS version and cipher suites, and loads JKS stores from disk.
 */
package com.r3.ezm.core.sockets

import java.nio.file.Paths
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.slf4j.LoggerFactory

val CIPHER_SUITES = listOf(
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
)
val TLS_VERSIONS = listOf("TLSv1.2")
/**
 * With validate on, each alias's certificate is logged as valid or not and then checked again, so
 * any expired or not-yet-valid certificate makes the call throw.
 */
fun loadAndVerifyJKS(keyStore: KeyStoreConfig, validate: Boolean = true): X509KeyStore {
    val path = Paths.get(keyStore.location)
    val store = X509KeyStore.fromFile(path, keyStore.password, false)
    if (validate)
        store.aliases().asSequence().forEach {
            LoggerFactory.getLogger(NSNettyChannelPropertiesSSL::class.java).info("Cert:$it Valid:${try {store.getCertificate(it).checkValidity(); "true"} catch (_: Exception) { "false"}}")
            store.getCertificate(it).checkValidity()
        }
    return store
}
