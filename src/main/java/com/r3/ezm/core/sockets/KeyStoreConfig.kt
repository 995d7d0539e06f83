package com.r3.ezm.core.sockets

import com.typesafe.config.Config
import java.net.URI

/**
 * A key or trust store file and its password.
 */
abstract class KeyStoreConfig(open val location: URI, open val password: String)

/**
 * The store parsers check that the file exists unless the store's own block sets `validate = false`.
 */
fun validate(config: Config): Boolean = !config.hasPath("validate") || config.getBoolean("validate")
