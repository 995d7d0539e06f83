/*
 * Defines the request asking the network map server for node info hashes; it has no payload, so
 * serialising it writes no bytes.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

/**
 * Node Info Hashes retrieval message.
 */
class NodeInfoHashesRetrievalMessage
    : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES) {
        override fun toStream(b : ByteBuf){
            //Nothing to write
        }
}
