/*
 * Defines two string constants: a CRL issuer name and a documentation location.
 */
package com.r3.corda.networkmanage.common

const val DOORMAN_CRL_ISSUER = "DOORMAN"

const val DOCS_URL = "docs.network-services.example"
