/*
 * Defines the Netty dispatcher for the client side of the revocation protocol. It gives its base
 * class a label and the four revocation response message classes: CRL retrieval, requests by
 * status, CRL submission and ping.
 */
package com.r3.corda.networkmanage.protocol.revocation.client

import com.r3.corda.networkmanage.protocol.AbstractNSNettyClientDispatcher
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.ezm.core.sockets.NSSocketMessage
import io.netty.channel.ChannelHandler

/**
 * Marked sharable, so Netty allows one instance in several channel pipelines; it keeps no fields
 * of its own.
 */
@ChannelHandler.Sharable
class RevocationProtocolClientDispatcher : AbstractNSNettyClientDispatcher<NSSocketMessage<RevocationProtocol>>(
    "revocation client dispatcher",
    CrlRetrievalResponseMessage::class.java,
    CrrsByStatusResponseMessage::class.java,
    CrlSubmissionResponse::class.java,
    RevocationPingResponse::class.java
)
