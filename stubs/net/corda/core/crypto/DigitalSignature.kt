// Stand-in for the platform's DigitalSignature and signing helpers (not available): backed by java.security.Signature.
package net.corda.core.crypto

import net.corda.core.serialization.CordaSerializable
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException

@CordaSerializable
open class DigitalSignature(val bytes: ByteArray)

/** SHA-256 with the key's own algorithm (SHA256withECDSA for EC keys). */
fun signatureAlgorithm(keyAlgorithm: String) = if (keyAlgorithm == "EC") "SHA256withECDSA" else "SHA256with$keyAlgorithm"

fun PrivateKey.sign(content: ByteArray): DigitalSignature =
        DigitalSignature(Signature.getInstance(signatureAlgorithm(algorithm)).run { initSign(this@sign); update(content); sign() })

/** Throws [SignatureException] unless [signature] is this key's signature of [content]. */
fun PublicKey.verify(content: ByteArray, signature: ByteArray) {
    val valid = Signature.getInstance(signatureAlgorithm(algorithm)).run { initVerify(this@verify); update(content); verify(signature) }
    if (!valid) throw SignatureException("Signature does not match the content for key ${algorithm}")
}
