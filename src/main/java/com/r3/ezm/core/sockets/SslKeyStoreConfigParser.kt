/*
 * Builds an SslKeyStoreConfig from a Typesafe Config block. It reads location as a filesystem path
 * and rejects a missing file when validate(config) holds, then fills keyPassword and keyAlias with
 * defaults when those keys are absent.
 */
package com.r3.ezm.core.sockets

import com.r3.cordacrossports.ConfigParser
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import java.nio.file.Paths

import net.corda.core.internal.exists

class SslKeyStoreConfigParser : ConfigParser<SslKeyStoreConfig> {

  override fun parse(config: Config): SslKeyStoreConfig {

    // [keystore]
    //   location = "blah"
    //   password = "blah"
    //   keyPassword = "" (default same as password)
    //   keyAlias = "" (default empty)

    val location = Paths.get(config.getString("location"))
    // The existence check runs only when validate(config) returns true, so otherwise a nonexistent
    // path is accepted.
    if (validate(config) && !location.exists()) {
      throw IllegalArgumentException("path='ssl.keyStore.location', error='keystore doesn't exit', keystore='$location'")
    }
    val password = config.getString("password")
    // Only a missing key falls back to password, and a key of the wrong type still throws.
    val keyPassword = try {
      config.getString("keyPassword")
    } catch (e: ConfigException.Missing) {
      password
    }
    val keyAlias = try {
      config.getString("keyAlias")
    } catch (e: ConfigException.Missing) {
      ""
    }

    // toUri resolves a relative location against the working directory.
    return SslKeyStoreConfig(
      location = location.toUri(),
      password = password,
      keyPassword = keyPassword,
      keyAlias = keyAlias
    )
  }
}
