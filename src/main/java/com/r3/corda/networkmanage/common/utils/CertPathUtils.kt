package com.r3.corda.networkmanage.common.utils

import java.security.cert.CertPath
import java.security.cert.CertificateFactory

/**
 * Decodes a cert path in its default (PkiPath) encoding, as written by [CertPath.getEncoded].
 */
fun buildCertPath(bytes: ByteArray): CertPath = CertificateFactory.getInstance("X.509").generateCertPath(bytes.inputStream())
