// Stand-in for the platform's X509KeyStore (not available): a wrapper over a JDK KeyStore file (existing files of any JDK type, new ones PKCS12).
package net.corda.nodeapi.internal.crypto

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

class X509KeyStore private constructor(val internal: KeyStore) {
    companion object {
        /** Loads the store at [keyStoreFile]; a missing file is an error unless [createNew], which starts an empty store. */
        fun fromFile(keyStoreFile: Path, storePassword: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = if (Files.exists(keyStoreFile)) {
                KeyStore.getInstance(keyStoreFile.toFile(), storePassword.toCharArray())
            } else {
                require(createNew) { "Key store file $keyStoreFile does not exist" }
                KeyStore.getInstance("PKCS12").apply { load(null, null) }
            }
            return X509KeyStore(keyStore)
        }
    }

    operator fun contains(alias: String): Boolean = internal.containsAlias(alias)

    fun aliases(): Iterator<String> = internal.aliases().asIterator()

    fun getCertificate(alias: String): X509Certificate = internal.getX509Certificate(alias)

    fun getCertificateChain(alias: String): List<X509Certificate> {
        val chain = requireNotNull(internal.getCertificateChain(alias)) { "No certificate chain under alias '$alias'" }
        return chain.map { it as X509Certificate }
    }

    fun getPrivateKey(alias: String, keyPassword: String): PrivateKey =
            requireNotNull(internal.getKey(alias, keyPassword.toCharArray()) as? PrivateKey) { "No private key under alias '$alias'" }
}
