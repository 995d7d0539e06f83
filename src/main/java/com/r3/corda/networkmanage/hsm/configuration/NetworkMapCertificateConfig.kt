/*
 * Service configuration that pairs a signer with optional SSL settings and a network map service
 * endpoint, which defaults to localhost on DEFAULT_EZM_PORT.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.corda.networkmanage.protocol.DEFAULT_EZM_PORT
import com.r3.ezm.core.sockets.SslConfig

data class NetworkMapCertificateConfig(override val signer: SignerConfig,
                                       override val ssl: SslConfig? = null,
                                       val networkMapService: RemoteEZMServiceConfig = RemoteEZMServiceConfig("localhost", DEFAULT_EZM_PORT, false)) : ServiceConfig()
