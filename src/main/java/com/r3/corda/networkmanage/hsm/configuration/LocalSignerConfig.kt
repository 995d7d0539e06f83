package com.r3.corda.networkmanage.hsm.configuration

import net.corda.core.utilities.seconds
import java.net.URL

/**
 * Configuration of a signer that uses a local key store.
 */
data class LocalSignerConfig(/** The configuration of the keyStore. */
                             val keyStore: LocalKeyStoreConfig,
                             /** The key alias under which signing certificate is stored. */
                             val keyAlias: String,
                             /** The password that protect signing key. */
                             val keyPassword: String,
                             /** Interval between signing runs, if any. */
                             val signInterval: Long? = null,
                             /** A request timeout in milliseconds. */
                             val timeout: Long = 30.seconds.toMillis(),
                             val crlDistributionUrl: URL? = null) : SignerConfig()
