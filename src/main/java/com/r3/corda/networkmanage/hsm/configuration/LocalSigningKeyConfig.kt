/*
 * Signing-key settings for the local provider; the password may be null.
 */
package com.r3.corda.networkmanage.hsm.configuration

data class LocalSigningKeyConfig(override val alias: String, val password: String?) : SigningKeyConfig(alias)
