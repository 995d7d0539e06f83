package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.ezm.core.sockets.SslConfig

/**
 * If networkMapService is omitted, it points to localhost port 5050; ssl stays null unless set.
 */
data class NetworkMapCertificateConfig(override val signer: SignerConfig,
                                       override val ssl: SslConfig? = null,
                                       val networkMapService: RemoteEZMServiceConfig = RemoteEZMServiceConfig("localhost", 5050, false)) : ServiceConfig()
