/*
 * Request for the current network parameters update; it carries no payload, so the protocol type
 * alone identifies it.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

class CurrentNetworkParametersUpdateRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE) {
    override fun toStream(b: ByteBuf) {
    }
}
