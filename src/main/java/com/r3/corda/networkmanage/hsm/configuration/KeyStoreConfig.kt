/*
 * Base type for key store settings, read by KeyStoreConfigParser.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.CustomConfigParser

@CustomConfigParser(parser = KeyStoreConfigParser::class)
sealed class KeyStoreConfig : ProviderSpecificConfig()
