/*
 * Sealed base for authentication settings, decoded through AuthenticationParser, which picks the
 * subtype named by Mode.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.CustomConfigParser

@CustomConfigParser(parser = AuthenticationParser::class)
sealed class Authentication {
    abstract val username: String?

    enum class Mode {
        PASSWORD,
        CARD_READER,
        KEY_FILE
    }
}
