/*
 * Carries the doorman's answer to a private network mapping lookup: the public key hash that was
 * asked about, the private network ID if one is known, and an error message if the lookup failed.
 * toStream writes three fields, each as a four-byte length followed by that many bytes. fromStream
 * reads them back in the same order, so the two must change together. A length of zero stands for
 * a null ID or message.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf

import java.util.UUID


import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class RetrievePrivateNetworkMappingResponse(val publicKeyHash: SecureHash,
                                            val privateNetworkId: UUID?,
                                            val errorMessage: String?)
    : NSSocketMessageNoResponse<DoormanProtocol>(DoormanProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        // The length prefix comes from the serialized bytes rather than from a fixed size, so a
        // change in how the hash serializes needs no change here.
        val publicKeyHashBytes = publicKeyHash.serialize().bytes
        b.writeInt(publicKeyHashBytes.size)
        b.writeBytes(publicKeyHashBytes)

        if (privateNetworkId == null) {
            b.writeInt(0)
        } else {
            val privateNetworkIdBytes = privateNetworkId.serialize().bytes
            b.writeInt(privateNetworkIdBytes.size)
            b.writeBytes(privateNetworkIdBytes)
        }

        // An empty string also writes length 0, so it comes back from fromStream as null.
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            // The reader expects the length in UTF-8 bytes, not characters
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }

    companion object {
        /**
         * Checks every length read from the buffer before it sizes an array or a text read; a
         * negative length, or one longer than what is left, throws, so a length of 10 with 6 bytes
         * left fails with "Invalid length 10, 6 bytes readable".
         */
        private fun checkLength(length: Int, b: ByteBuf) {
            if (length < 0 || length > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid length $length, ${b.readableBytes()} bytes readable")
            }
        }

        /**
         * Each read advances the buffer's reader index, so the three fields must be read in
         * exactly the order toStream wrote them.
         */
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingResponse {
            val size = b.readInt()
            // The hash is always present, so its length is checked with no null case;
            // deserialization failures are rewrapped, so callers see only
            // NetworkServicesSocketException.
            checkLength(size, b)
            val publicKeyHash = try {
                val bytes = ByteArray(size)
                b.readBytes(bytes)
                bytes.deserialize<SecureHash>()
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
            }

            val privateNetworkIdSize = b.readInt()
            // Only a positive length means an ID follows; zero, or any negative value, yields null
            // without consuming further bytes.
            val privateNetworkId = if (privateNetworkIdSize > 0) {
                checkLength(privateNetworkIdSize, b)
                try {
                    val bytes = ByteArray(privateNetworkIdSize)
                    b.readBytes(bytes)
                    bytes.deserialize<UUID>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
                }
            } else null

            val errorMessageLen = b.readInt()
            val errorMessage = if (errorMessageLen > 0) {
                checkLength(errorMessageLen, b)
                // The length counts UTF-8 bytes, matching the writer, so multi-byte characters are
                // read whole.
                b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
            } else null

            return RetrievePrivateNetworkMappingResponse(publicKeyHash, privateNetworkId, errorMessage)
        }
    }
}
