/*
 * Groups key store and signing key settings, with an authentication threshold defaulting to two.
 */
package com.r3.corda.networkmanage.hsm.configuration

data class HsmSignerConfig(
        val keyStore: HsmKeyStoreConfig,
        val signingKey: HsmSigningKeyConfig,
        val authThreshold: Int = 2) : SignerConfig()
