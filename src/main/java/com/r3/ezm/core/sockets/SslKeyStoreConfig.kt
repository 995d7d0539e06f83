/*
 * Key store settings where keyPassword defaults to password and keyAlias to empty.
 */
package com.r3.ezm.core.sockets

import com.r3.cordacrossports.CustomConfigParser

import java.net.URI

@CustomConfigParser(parser = SslKeyStoreConfigParser::class)
data class SslKeyStoreConfig(
  override val location: URI,
  override val password: String,
  val keyPassword: String = password,
  val keyAlias: String = "") : KeyStoreConfig(location, password) {

  /**
   * Keeps only location and password, dropping keyPassword and keyAlias.
   */
  fun asTrustStore() = SslTrustStoreConfig(location, password)
}
