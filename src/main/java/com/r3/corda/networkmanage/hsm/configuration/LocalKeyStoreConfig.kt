/*
 * Points at a key store file and opens it as an X509KeyStore when asked.
 */
package com.r3.corda.networkmanage.hsm.configuration

import java.nio.file.Path
import net.corda.nodeapi.internal.crypto.X509KeyStore

data class LocalKeyStoreConfig(
        val file: Path,
        val password: String?) : KeyStoreConfig() {

    fun load(createIfMissing: Boolean = false): X509KeyStore {
        // The password may be left out of the config, but load then fails.
        require(password != null) { "The key store password needs to be specified." }
        return X509KeyStore.fromFile(file, password, createIfMissing)
    }
}
