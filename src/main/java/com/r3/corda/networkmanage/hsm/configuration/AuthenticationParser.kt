/*
 * Turns an authentication config block into the Authentication subtype that its mode names. It
 * reads mode first, then binds the remaining keys to that subtype's fields.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class AuthenticationParser : ConfigParser<Authentication> {

    // The "mode" key selects the concrete authentication type; the remaining keys are parsed into it.
    override fun parse(config: Config): Authentication {
        val modeName = config.getString("mode")
        // Matching is exact and case-sensitive, so a missing, misspelt or lower-case mode throws
        // instead of falling back to a default.
        val mode = Authentication.Mode.valueOf(modeName)

        return when (mode) {
            // The mode key is removed so it is not bound as a field, and any other unrecognised
            // keys are ignored rather than rejected.
            Authentication.Mode.PASSWORD -> config.withoutPath("mode").parseAs(
                    PasswordAuthentication::class,
                    UnknownConfigKeysPolicy.IGNORE::handle
            )

            Authentication.Mode.CARD_READER -> config.withoutPath("mode").parseAs(
                    CardReaderAuthentication::class,
                    UnknownConfigKeysPolicy.IGNORE::handle
            )

            Authentication.Mode.KEY_FILE -> config.withoutPath("mode").parseAs(
                    KeyFileAuthentication::class,
                    UnknownConfigKeysPolicy.IGNORE::handle
            )
        }
    }
}
