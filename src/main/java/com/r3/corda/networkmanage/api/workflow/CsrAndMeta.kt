/*
 * Pairs a PKCS#10 certification request with a map of extra values.
 */
package com.r3.corda.networkmanage.api.workflow

import org.bouncycastle.pkcs.PKCS10CertificationRequest

data class CsrAndMeta(val rawRequest: PKCS10CertificationRequest, val meta: Map<String, Any>)
