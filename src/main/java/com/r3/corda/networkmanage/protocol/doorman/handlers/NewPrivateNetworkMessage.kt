/*
 * Encodes and decodes a request to create a private network from its UUID, its name and an
 * auto-enrol flag. The UUID goes through Corda serialization and is length-prefixed. The name is
 * written as a UTF-8 byte count and then its bytes, and the flag as one boolean byte. fromStream
 * reads the same three fields in the same order.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import java.util.UUID

class NewPrivateNetworkMessage(val networkId: UUID, val networkName: String, val autoEnrol: Boolean) : NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.NEW_PRIVATE_NETWORK) {
    override fun toStream(b: ByteBuf) {
        val networkIdBytes = networkId.serialize().bytes
        b.writeInt(networkIdBytes.size)
        b.writeBytes(networkIdBytes)

        b.writeInt(ByteBufUtil.utf8Bytes(networkName))
        b.writeCharSequence(networkName, Charsets.UTF_8)

        b.writeBoolean(autoEnrol)
    }

    companion object{
        fun fromStream(b: ByteBuf): NewPrivateNetworkMessage {
            val networkIdDataSize = b.readInt()
            // The length is checked before allocation, so a count larger than the remaining bytes
            // fails as a socket exception instead of reading past the data.
            if (networkIdDataSize < 0 || networkIdDataSize > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid field length: $networkIdDataSize")
            }
            val networkId: UUID
            try {
                val networkIdBytes = ByteArray(networkIdDataSize)
                b.readBytes(networkIdBytes)
                networkId = networkIdBytes.deserialize<UUID>()
            } catch (e: Exception) {
                // Any failure while reading or deserializing the UUID is rethrown as a socket
                // exception that keeps only the original message.
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
            }

            val networkNameLen = b.readInt()
            val networkName = b.readCharSequence(networkNameLen, Charsets.UTF_8).toString()

            val autoEnrol = b.readBoolean()

            return NewPrivateNetworkMessage(networkId, networkName, autoEnrol)
        }
    }
}
