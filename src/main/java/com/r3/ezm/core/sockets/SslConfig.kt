/*
 * Pairs a key store with a trust store, and validate defaults to true.
 */
package com.r3.ezm.core.sockets

data class SslConfig(
  val keyStore: SslKeyStoreConfig,
  val trustStore: SslTrustStoreConfig,
  val validate: Boolean = true)
