/*
 * Builds a concrete SigningKeyConfig from a configuration block, choosing the subtype by its
 * provider value.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class SigningKeyConfigParser : ConfigParser<SigningKeyConfig> {
    override fun parse(config: Config): SigningKeyConfig {
        // A block without a provider key fails here, because Typesafe Config's getString throws
        // when the path is missing.
        val provider = config.getString("provider")
        // Case is ignored, so "Local" gives LocalSigningKeyConfig.
        return when (provider.toLowerCase()) {
            "hsm" -> config.parseAs<HsmSigningKeyConfig>(UnknownConfigKeysPolicy.IGNORE::handle)
            "local" -> config.parseAs<LocalSigningKeyConfig>(UnknownConfigKeysPolicy.IGNORE::handle)

            else -> throw IllegalArgumentException("Unsupported provider : '$provider'")
        }
    }
}
