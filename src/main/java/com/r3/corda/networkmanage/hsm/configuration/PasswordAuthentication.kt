/*
 * Username-and-password authentication in which both values are optional and default to null.
 */
package com.r3.corda.networkmanage.hsm.configuration

data class PasswordAuthentication(override val username: String? = null, val password: String? = null) : Authentication()
