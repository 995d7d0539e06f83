/*
 * Builds an SslTrustStoreConfig from a config block, reading location and password. Unlike the key
 * store parser it has no optional keys, so a missing password throws.
 */
package com.r3.ezm.core.sockets

import com.r3.cordacrossports.ConfigParser
import com.typesafe.config.Config

import java.nio.file.Paths

import net.corda.core.internal.exists

class SslTrustStoreConfigParser : ConfigParser<SslTrustStoreConfig> {

  override fun parse(config: Config): SslTrustStoreConfig {

    // [truststore]
    //   location = "blah"
    //   password = "password"
    val location = Paths.get(config.getString("location"))
    // Runs before password is read, so a bad location fails first when validate(config) is true.
    if (validate(config) && !location.exists()) {
      throw IllegalArgumentException("path='ssl.trustStore.location', error='keystore doesn't exit', location='$location'")
    }
    return SslTrustStoreConfig(
      location = location.toUri(),
      password = config.getString("password")
    )
  }
}
