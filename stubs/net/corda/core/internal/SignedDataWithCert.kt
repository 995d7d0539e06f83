// Stand-in for the platform's certificate-backed signatures (not available): backed by java.security.Signature and the Kryo serialization stand-in.
package net.corda.core.internal

import net.corda.core.crypto.DigitalSignature
import net.corda.core.crypto.verify
import net.corda.core.serialization.CordaSerializable
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.serialize
import java.security.cert.X509Certificate

@CordaSerializable
class DigitalSignatureWithCert(val by: X509Certificate, bytes: ByteArray) : DigitalSignature(bytes) {
    /** Throws [java.security.SignatureException] unless this is [by]'s signature of [content]; true otherwise. */
    fun verify(content: ByteArray): Boolean {
        by.publicKey.verify(content, bytes)
        return true
    }
}

@CordaSerializable
class SignedDataWithCert<T : Any>(val raw: SerializedBytes<T>, val sig: DigitalSignatureWithCert) {
    /** The data, once the signature over [raw] is checked. */
    fun verified(): T {
        sig.verify(raw.bytes)
        return raw.deserialize()
    }
}

fun <T : Any> T.signWithCert(signer: (SerializedBytes<T>) -> DigitalSignatureWithCert): SignedDataWithCert<T> {
    val raw = serialize()
    return SignedDataWithCert(raw, signer(raw))
}
