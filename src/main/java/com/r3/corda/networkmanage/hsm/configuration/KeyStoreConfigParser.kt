/*
 * Picks the key store type from the required provider key, matched without regard to case, and
 * parses the whole config as that type.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class KeyStoreConfigParser : ConfigParser<KeyStoreConfig> {

    override fun parse(config: Config): KeyStoreConfig {
        val provider = config.getString("provider")
        // Unknown keys are ignored for both types, and any other provider value throws
        // IllegalArgumentException.
        return when (provider.toLowerCase()) {
            "local" -> config.parseAs<LocalKeyStoreConfig>(onUnknownKeys = UnknownConfigKeysPolicy.IGNORE::handle)
            "hsm" -> config.parseAs<HsmKeyStoreConfig>(onUnknownKeys = UnknownConfigKeysPolicy.IGNORE::handle)
            else -> throw IllegalArgumentException("Unsupported provider : '$provider'")
        }
    }
}
