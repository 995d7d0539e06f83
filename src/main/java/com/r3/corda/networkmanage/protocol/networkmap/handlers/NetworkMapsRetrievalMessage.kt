/*
 * Asks for the network maps; it has no body, so toStream writes nothing and the message type alone
 * identifies the request.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

class NetworkMapsRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS) {
    override fun toStream(b: ByteBuf) {
    }
}
