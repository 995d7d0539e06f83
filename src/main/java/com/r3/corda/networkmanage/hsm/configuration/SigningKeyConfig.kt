/*
 * Provider-specific signing-key settings; every subtype exposes the key alias and is parsed
 * through SigningKeyConfigParser.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.CustomConfigParser

@CustomConfigParser(parser = SigningKeyConfigParser::class)
sealed class SigningKeyConfig(open val alias: String) : ProviderSpecificConfig()
