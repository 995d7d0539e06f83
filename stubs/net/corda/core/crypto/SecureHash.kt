// Stand-in for the platform's SecureHash and newSecureRandom (not available): backed by the JDK's SHA-256 and SecureRandom.
package net.corda.core.crypto

import net.corda.core.serialization.CordaSerializable
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat

/** A SHA-256 hash, printed and parsed as upper-case hex. */
@CordaSerializable
class SecureHash(val bytes: ByteArray) {
    init {
        require(bytes.size == 32) { "A SHA-256 hash has 32 bytes, not ${bytes.size}" }
    }

    override fun equals(other: Any?) = other is SecureHash && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString(): String = HexFormat.of().withUpperCase().formatHex(bytes)

    companion object {
        fun sha256(bytes: ByteArray) = SecureHash(MessageDigest.getInstance("SHA-256").digest(bytes))
        fun parse(str: String) = SecureHash(HexFormat.of().parseHex(str))
    }
}

fun newSecureRandom(): SecureRandom = SecureRandom()
