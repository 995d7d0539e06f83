/*
 * Settings for issuing doorman certificates; signer and ssl override ServiceConfig's members, with
 * ssl defaulting to none.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.ezm.core.sockets.SslConfig

data class DoormanCertificateConfig(
        val crl: CRLConfig,
        val mode: ManualMode,
        val validDays: Int,
        override val signer: SignerConfig,
        override val ssl: SslConfig? = null
) : ServiceConfig()
