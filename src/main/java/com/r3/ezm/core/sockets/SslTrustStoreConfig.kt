/*
 * Trust store settings with location and password only, parsed by SslTrustStoreConfigParser.
 */
package com.r3.ezm.core.sockets

import com.r3.cordacrossports.CustomConfigParser

import java.net.URI

@CustomConfigParser(parser = SslTrustStoreConfigParser::class)
data class SslTrustStoreConfig(
  override val location: URI,
  override val password: String) : KeyStoreConfig(location, password)
