/*
 * Lists the revocation message types. The socket server turns a received ordinal into the constant
 * at that index and calls its fromStream on the rest of the frame. Requests and responses come in
 * adjacent pairs.
 */
package com.r3.corda.networkmanage.protocol.revocation

import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.ezm.core.sockets.NSSocketMessage
import io.netty.buffer.ByteBuf

/**
 * Each constant pairs a message type with its body decoder; the order is the wire format.
 */
enum class RevocationProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    /**
     * Inserting or reordering constants shifts every later ordinal, so peers built with a
     * different order would decode the wrong type.
     */
    CRL_RETRIEVE(CrlRetrievalMessage.Companion::fromStream),
    CRL_RETRIEVE_RESPONSE(CrlRetrievalResponseMessage.Companion::fromStream),
    CRR_BY_STATUS(CrrsByStatusMessage.Companion::fromStream),
    CRR_BY_STATUS_RESPONSE(CrrsByStatusResponseMessage.Companion::fromStream),
    CRL_SUBMIT(CrlSubmissionMessage.Companion::fromStream),
    CRL_SUBMIT_RESPONSE(CrlSubmissionResponse.Companion::fromStream),
    /**
     * The ping decoder ignores the buffer, since a ping carries no body.
     */
    PING({ RevocationPingMessage() }),
    /**
     * This is the reply to PING; its body is decoded by RevocationPingResponse.
     */
    PING_RESPONSE(RevocationPingResponse.Companion::fromStream);
}
