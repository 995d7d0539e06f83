/*
 * Closed hierarchy of service settings, each with a signer and nullable SSL settings.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.ezm.core.sockets.SslConfig

sealed class ServiceConfig {
    abstract val signer: SignerConfig
    abstract val ssl: SslConfig?
}
