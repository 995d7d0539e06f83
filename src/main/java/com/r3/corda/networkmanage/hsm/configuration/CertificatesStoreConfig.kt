/*
 * Describes a password-protected key store file and the alias of its certificate, and opens the
 * file as an X509KeyStore on request.
 */
package com.r3.corda.networkmanage.hsm.configuration

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

data class CertificatesStoreConfig(
    val file: Path,
    val password: String,
    val certificateAlias: String
) {
    fun loadCertificatesStore(createNew: Boolean = false): X509KeyStore = X509KeyStore.fromFile(file, password, createNew)
}
