/*
 * Authentication that pairs a key file path with an optional username and password.
 */
package com.r3.corda.networkmanage.hsm.configuration

import java.nio.file.Path

data class KeyFileAuthentication(
        override val username: String?,
        val keyFilePath: Path,
        val password: String?) : Authentication()
