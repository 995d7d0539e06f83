/*
 * Declares the inbound side of the network map client: a Netty handler built by passing a label
 * and the eight response message classes to the shared client dispatcher base.
 * NetworkMapServiceClient creates one per client and hands it to its socket base class, so the
 * response types the client's requests expect are the ones listed here.
 */
package com.r3.corda.networkmanage.protocol.networkmap.client

import com.r3.corda.networkmanage.protocol.AbstractNSNettyClientDispatcher
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.SwitchFlagDayResponse
import com.r3.ezm.core.sockets.NSSocketMessage

import io.netty.channel.ChannelHandler

/**
 * Netty's Sharable marks this handler as safe to add to more than one channel pipeline. That holds
 * only while this class keeps no per-channel fields of its own.
 */
@ChannelHandler.Sharable
class NetworkMapProtocolClientDispatcher : AbstractNSNettyClientDispatcher<NSSocketMessage<NetworkMapProtocol>>(
        "network map client dispatcher",
        NetworkMapsResponseMessage::class.java,
        CurrentNetworkParametersUpdateResponseMessage::class.java,
        LatestNetworkParametersResponseMessage::class.java,
        NodeInfoHashesResponseMessage::class.java,
        NetworkMapSubmissionResponse::class.java,
        NetworkParametersSubmissionResponse::class.java,
        SwitchFlagDayResponse::class.java,
        NetworkMapPingResponse::class.java
)
