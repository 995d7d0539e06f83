// Stand-in for the platform's CordaFuture (not available): a java.util.concurrent.Future.
package net.corda.core.concurrent

import java.util.concurrent.Future

interface CordaFuture<V> : Future<V>
