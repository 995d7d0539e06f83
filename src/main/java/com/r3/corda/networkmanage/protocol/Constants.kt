/*
 * Shared protocol defaults: a ten-second timeout and port 5050.
 */
package com.r3.corda.networkmanage.protocol

import net.corda.core.utilities.seconds

internal val DEFAULT_TIMEOUT = 10.seconds
internal const val DEFAULT_EZM_PORT = 5050
