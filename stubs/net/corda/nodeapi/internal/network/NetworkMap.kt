// Stand-in for the platform's network map types (not available): plain data classes.
package net.corda.nodeapi.internal.network

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.CordaSerializable
import java.time.Instant

@CordaSerializable
data class NetworkMap(val nodeInfoHashes: List<SecureHash>, val networkParameterHash: SecureHash, val parametersUpdate: ParametersUpdate?)

@CordaSerializable
data class ParametersUpdate(val newParametersHash: SecureHash, val description: String, val updateDeadline: Instant)
