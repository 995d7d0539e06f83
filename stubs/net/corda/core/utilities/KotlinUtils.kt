// Stand-in for the platform's small core utilities (not available): backed by SLF4J and java.time.
package net.corda.core.utilities

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.time.Duration

/** Logger named after the class enclosing the companion object it is called from. */
fun Any.contextLogger(): Logger = LoggerFactory.getLogger(javaClass.enclosingClass ?: javaClass)

val Int.seconds: Duration get() = Duration.ofSeconds(toLong())
val Int.days: Duration get() = Duration.ofDays(toLong())

open class ByteSequence(val bytes: ByteArray) {
    val size: Int get() = bytes.size
}

fun ByteArray.sequence(): ByteSequence = ByteSequence(this)
