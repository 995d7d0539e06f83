/*
 * Names an HSM signing key by alias, with optional group and specifier.
 */
package com.r3.corda.networkmanage.hsm.configuration

data class HsmSigningKeyConfig(
        val group: String?,
        override val alias: String,
        val specifier: Int?) : SigningKeyConfig(alias)
