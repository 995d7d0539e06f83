/*
 * Encodes a request to add a node, named by its X500 identity, to a private network whose id may
 * be absent. toStream writes two length-prefixed blobs made with Corda serialization: first the
 * CordaX500Name, then the UUID, or a bare length of 0 when there is none. fromStream reads them
 * back in the same order, so the two methods must change together.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

import java.util.UUID

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class AddNodeToPrivateNetworkMessage(val identity: CordaX500Name, val networkId: UUID?) : NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.ADD_NODE_TO_PRIVATE_NETWORK) {
    companion object {
        fun fromStream(b: ByteBuf): AddNodeToPrivateNetworkMessage {
            val len = b.readInt()
            // A negative length or one beyond the readable bytes fails with
            // NetworkServicesSocketException before any array is allocated or any bytes are read.
            if (len < 0 || len > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid data length: $len")
            }
            val identity = try {
                val buffer = ByteArray(len)
                b.readBytes(buffer)
                buffer.deserialize<CordaX500Name>()
            } catch (e: Exception) {
                // The wrapper keeps only the cause's message text.
                throw NetworkServicesSocketException("Error while deserializing data: " + e.message)
            }

            val networkIdLen = b.readInt()
            if (networkIdLen > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid data length: $networkIdLen")
            }
            val networkId = if (networkIdLen > 0) {
                try {
                    val buffer = ByteArray(networkIdLen)
                    b.readBytes(buffer)
                    buffer.deserialize<UUID>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: " + e.message)
                }
            } else null

            return AddNodeToPrivateNetworkMessage(identity, networkId)
        }
    }

    override fun toStream(b: ByteBuf) {
        val serializedIdentity = identity.serialize().bytes
        b.writeInt(serializedIdentity.size)
        b.writeBytes(serializedIdentity)
        if (networkId == null) {
            b.writeInt(0)
        } else {
            val serializedNetworkId = networkId.serialize().bytes
            b.writeInt(serializedNetworkId.size)
            b.writeBytes(serializedNetworkId)
        }
    }
}
