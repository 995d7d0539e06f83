/*
 * Returns the node info hashes as one length-prefixed serialized block, reading the int prefix
 * first and using it as the byte count to deserialize.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.common.sockets.NodeInfoHashes
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.readAndDeserialize
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.serialize

/**
 * Wire layout: an int length, then the serialized hashes.
 */
class NodeInfoHashesResponseMessage(val nodeInfoHashes: NodeInfoHashes) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES_RESPONSE) {
    companion object {
        /**
         * readAndDeserialize throws on a bad or zero length rather than returning null, so !! only
         * narrows the type.
         */
        fun fromStream(b: ByteBuf): NodeInfoHashesResponseMessage = NodeInfoHashesResponseMessage(b.readAndDeserialize<NodeInfoHashes>(b.readInt())!!)
    }

    override fun toStream(b: ByteBuf) {
        // The hashes are serialized once, so the length written matches the bytes that follow.
        val bytes = nodeInfoHashes.serialize().bytes
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }
}
