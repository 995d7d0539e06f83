/*
 * Turns a configuration block into a concrete SignerConfig, choosing the subtype from the block's
 * provider value.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class SignerConfigParser : ConfigParser<SignerConfig> {
    override fun parse(config: Config): SignerConfig {
        val provider = config.getString("provider")
        // Matching ignores case, so "HSM" or "Local" also work; unknown keys in the block are
        // ignored, and any other provider raises IllegalArgumentException.
        return when (provider.toLowerCase()) {
            "hsm" -> config.parseAs<HsmSignerConfig>(UnknownConfigKeysPolicy.IGNORE::handle)
            "local" -> config.parseAs<LocalSignerConfig>(UnknownConfigKeysPolicy.IGNORE::handle)

            else -> throw IllegalArgumentException("Unsupported provider : '$provider'")
        }
    }
}
