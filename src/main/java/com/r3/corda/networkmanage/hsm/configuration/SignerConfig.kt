package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.CustomConfigParser

/**
 * Base configuration of a signer; the concrete type is chosen by [SignerConfigParser] from the configured provider.
 */
@CustomConfigParser(parser = SignerConfigParser::class)
sealed class SignerConfig : ProviderSpecificConfig()
