/*
 * Builds a signer from a local key store. The private key is loaded by alias and password, and the
 * chain comes from a separate certificate store via buildCertChainForLocal with the same alias.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.hsm.utils.buildCertChainForLocal
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * The signer of a local key store: the key under [LocalSignerConfig.keyAlias] and its chain from [certificatesStore].
 */
fun getSigner(config: LocalSignerConfig, certificatesStore: X509KeyStore): Signer {
    // The key store is loaded again on every call; nothing is cached between signers.
    val privateKey = config.keyStore.load().getPrivateKey(config.keyAlias, config.keyPassword)
    return LocalSigner(privateKey, buildCertChainForLocal(config.keyAlias, certificatesStore))
}

private class LocalSigner(private val privateKey: PrivateKey, override val certificateChain: List<X509Certificate>) : Signer {
    /**
     * A new content signer is created from the held key on each call.
     */
    override fun contentSigner() = X509Utilities.contentSigner(privateKey)
}
