/*
 * Holds the HSM host, port and user credentials; KeyStoreConfig routes its parsing through
 * HsmKeyStoreConfigParser.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.CustomConfigParser

@CustomConfigParser(parser = HsmKeyStoreConfigParser::class)
data class HsmKeyStoreConfig(
        val host: String,
        val port: Int,
        val users: List<Authentication>) : KeyStoreConfig() {

    /**
     * For example, port 1500 and host hsm1 give 1500@hsm1.
     */
    val device: String get() = "$port@$host"
}
