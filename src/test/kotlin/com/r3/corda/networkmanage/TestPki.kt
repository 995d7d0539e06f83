package com.r3.corda.networkmanage

import net.corda.core.crypto.sign
import net.corda.core.internal.CertRole
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.internal.signWithCert
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/** A key pair and a certificate for [subject]: self-signed without an [issuer], else issued by it with [role]. */
class TestCertificate(subject: String, issuer: TestCertificate? = null, role: CertRole? = null) {
    val keys: KeyPair = X509Utilities.generateKeyPair()
    val certificate: X509Certificate = if (issuer == null) {
        X509Utilities.createSelfSignedCACertificate(X500Principal(subject), keys)
    } else {
        X509Utilities.createCertificate(role!!, issuer.certificate, X509Utilities.contentSigner(issuer.keys.private), X500Principal(subject), keys.public)
    }
    /** This certificate, then its issuers' up to the root. */
    val chain: List<X509Certificate> = listOf(certificate) + issuer?.chain.orEmpty()
    /** The private key with [chain], as a key store entry. */
    val entry: Pair<PrivateKey, List<X509Certificate>> get() = keys.private to chain

    fun <T : Any> sign(data: T): SignedDataWithCert<T> = data.signWithCert { DigitalSignatureWithCert(certificate, keys.private.sign(it.bytes).bytes) }
}

fun certificationRequest(subject: String, keys: KeyPair = X509Utilities.generateKeyPair()): PKCS10CertificationRequest =
        JcaPKCS10CertificationRequestBuilder(X500Principal(subject), keys.public).build(X509Utilities.contentSigner(keys.private))

/** Writes a PKCS#12 store of key entries ([keys]) and certificate entries ([certificates]) by alias, store and keys under [password]. */
fun writeKeyStore(file: Path, password: String, keys: Map<String, Pair<PrivateKey, List<X509Certificate>>> = emptyMap(),
                  certificates: Map<String, X509Certificate> = emptyMap()): Path {
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    keys.forEach { (alias, entry) -> store.setKeyEntry(alias, entry.first, password.toCharArray(), entry.second.toTypedArray()) }
    certificates.forEach { (alias, certificate) -> store.setCertificateEntry(alias, certificate) }
    Files.newOutputStream(file).use { store.store(it, password.toCharArray()) }
    return file
}
