/*
 * Card-reader login settings; username is optional and device falls back to a fixed default.
 */
package com.r3.corda.networkmanage.hsm.configuration

data class CardReaderAuthentication(
        override val username: String? = null,
        val device: String = ":cs2:auto:USB0"
) : Authentication()
