// Stand-in for the platform's internal utilities (not available): backed by java.nio.file and the Kotlin standard library.
package net.corda.core.internal

import java.nio.file.Files
import java.nio.file.Path

@Suppress("UNCHECKED_CAST")
fun <U> uncheckedCast(o: Any?): U = o as U

@JvmName("uncheckedCastReceiver")
@Suppress("UNCHECKED_CAST")
fun <U> Any?.uncheckedCast(): U = this as U

fun Path.exists(): Boolean = Files.exists(this)
fun Path.createDirectories(): Path = Files.createDirectories(this)
operator fun Path.div(other: String): Path = resolve(other)

val Throwable.rootCause: Throwable get() = generateSequence(this) { it.cause }.last()
