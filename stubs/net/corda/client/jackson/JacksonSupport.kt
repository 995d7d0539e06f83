// Stand-in for the platform's Jackson support (not available): a Jackson ObjectMapper with the Kotlin module.
package net.corda.client.jackson

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import java.time.Instant

object JacksonSupport {
    /** Instants, hashes and names are written as their strings. */
    fun createNonRpcMapper(jsonFactory: JsonFactory = JsonFactory()): ObjectMapper = ObjectMapper(jsonFactory).registerKotlinModule().registerModule(
            SimpleModule().apply { listOf(Instant::class.java, SecureHash::class.java, CordaX500Name::class.java).forEach { addSerializer(it, ToStringSerializer.instance) } })
}
