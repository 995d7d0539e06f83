/*
 * Open, empty base class shared by the signer and signing-key configuration hierarchies.
 */
package com.r3.corda.networkmanage.hsm.configuration

open class ProviderSpecificConfig
