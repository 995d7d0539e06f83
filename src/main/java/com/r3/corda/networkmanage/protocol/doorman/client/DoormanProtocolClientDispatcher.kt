/*
 * Defines the client-side Netty dispatcher for the doorman protocol, a subclass of
 * AbstractNSNettyClientDispatcher that supplies only a label and a fixed list of message classes
 * and has no logic or fields of its own. DoormanServiceClient builds one instance and passes it to
 * its NSNettyClient base.
 */
package com.r3.corda.networkmanage.protocol.doorman.client

import com.r3.corda.networkmanage.protocol.AbstractNSNettyClientDispatcher
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.doorman.handlers.AddNodeToPrivateNetworkMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.AddNodeToPrivateNetworkResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSigningRequestsResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSubmissionResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.DoormanPingResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.ezm.core.sockets.NSSocketMessage

import io.netty.channel.ChannelHandler

/**
 * Sharable lets Netty add this one instance to several pipelines, which depends on the base class
 * keeping no per-channel state. The list names three request messages and six responses, and any
 * class left off it is one the base class is not given.
 */
@ChannelHandler.Sharable
class DoormanProtocolClientDispatcher : AbstractNSNettyClientDispatcher<NSSocketMessage<DoormanProtocol>>(
        "doorman client dispatcher",
        NewPrivateNetworkMessage::class.java,
        NewPrivateNetworkResponse::class.java,
        RetrievePrivateNetworkMappingMessage::class.java,
        RetrievePrivateNetworkMappingResponse::class.java,
        AddNodeToPrivateNetworkMessage::class.java,
        AddNodeToPrivateNetworkResponse::class.java,
        CertificateSigningRequestsResponse::class.java,
        CertificateSubmissionResponse::class.java,
        DoormanPingResponse::class.java
)
