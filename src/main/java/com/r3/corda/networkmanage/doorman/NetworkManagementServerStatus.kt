/*
 * Records the instant the status object is created as the server start time.
 */
package com.r3.corda.networkmanage.doorman

import java.time.Instant

class NetworkManagementServerStatus {
    val serverStartTime: Instant = Instant.now()
}
