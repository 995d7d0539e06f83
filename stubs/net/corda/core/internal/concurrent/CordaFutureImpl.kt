// Stand-in for the platform's doneFuture (not available): backed by CompletableFuture.
package net.corda.core.internal.concurrent

import net.corda.core.concurrent.CordaFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

private class DoneFuture<V>(future: CompletableFuture<V>) : CordaFuture<V>, Future<V> by future

fun <V> doneFuture(value: V): CordaFuture<V> = DoneFuture(CompletableFuture.completedFuture(value))
