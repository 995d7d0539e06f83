/*
 * Request for the latest network parameters; toStream writes nothing because the message type
 * alone asks for them.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

class LatestNetworkParametersRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.LATEST_NETWORK_PARAMETERS) {
    override fun toStream(b: ByteBuf) {
    }
}
