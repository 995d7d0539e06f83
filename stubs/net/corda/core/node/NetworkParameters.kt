// Stand-in for the platform's NetworkParameters (not available): a plain data class.
package net.corda.core.node

import net.corda.core.serialization.CordaSerializable
import java.time.Instant

@CordaSerializable
data class NetworkParameters(val minimumPlatformVersion: Int, val modifiedTime: Instant, val epoch: Int)
