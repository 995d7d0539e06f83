/*
 * CRL settings: the published distribution point, plus an optional remote revocation service and
 * update period.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import java.net.URL

data class CRLConfig(
        val distributionPoint: URL,
        val revocationService: RemoteEZMServiceConfig?,
        val updatePeriod: Long?
)
