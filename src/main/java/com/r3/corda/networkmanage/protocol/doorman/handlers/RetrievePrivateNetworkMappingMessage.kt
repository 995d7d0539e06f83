/*
 * Encodes and decodes a request holding one public key hash, sent as a Corda-serialized SecureHash
 * preceded by its byte length. fromStream checks that length against the remaining bytes, reads
 * exactly that many bytes and deserializes them. Any failure becomes a
 * NetworkServicesSocketException.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class RetrievePrivateNetworkMappingMessage(val publicKeyHash: SecureHash) : NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING) {
    override fun toStream(b: ByteBuf) {
        val publicKeyHashBytes = publicKeyHash.serialize().bytes
        b.writeInt(publicKeyHashBytes.size)
        b.writeBytes(publicKeyHashBytes)
    }

    companion object{
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingMessage {
            val publicKeyHashDataSize = b.readInt()
            // Example: a declared length of 40 with only 30 bytes left is rejected here, before
            // any array is allocated.
            if (publicKeyHashDataSize < 0 || publicKeyHashDataSize > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid field length: $publicKeyHashDataSize")
            }
            val publicKeyHash: SecureHash
            try {
                val publicKeyHashBytes = ByteArray(publicKeyHashDataSize)
                b.readBytes(publicKeyHashBytes)
                publicKeyHash = publicKeyHashBytes.deserialize<SecureHash>()
            } catch (e: Exception) {
                // Only the cause's message survives, because the original exception is not passed
                // on.
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
            }
            return RetrievePrivateNetworkMappingMessage(publicKeyHash)
        }
    }
}
