/*
 * Maps each doorman message kind to the function that rebuilds that message from a Netty ByteBuf,
 * so code that has identified the kind can call fromStream to get an NSSocketMessage. The
 * constants come in request and response pairs, with each request directly followed by its
 * response. PING is the only constant whose decoder never reads the buffer.
 */
package com.r3.corda.networkmanage.protocol.doorman

import com.r3.corda.networkmanage.protocol.doorman.handlers.AddNodeToPrivateNetworkMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.AddNodeToPrivateNetworkResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSigningRequestsResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSigningRequestsRetrievalMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSubmissionMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.CertificateSubmissionResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.DoormanPingMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.DoormanPingResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkResponse
import com.r3.corda.networkmanage.protocol.doorman.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.corda.networkmanage.protocol.doorman.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.ezm.core.sockets.NSSocketMessage
import io.netty.buffer.ByteBuf

/**
 * Decoders are stored as references to each message class's companion fromStream, so adding a
 * message kind means adding a constant together with its decoder.
 */
enum class DoormanProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    NEW_PRIVATE_NETWORK(NewPrivateNetworkMessage.Companion::fromStream),
    NEW_PRIVATE_NETWORK_RESPONSE(NewPrivateNetworkResponse.Companion::fromStream),
    RETRIEVE_PRIVATE_NETWORK_MAPPING(RetrievePrivateNetworkMappingMessage.Companion::fromStream),
    RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE(RetrievePrivateNetworkMappingResponse.Companion::fromStream),
    ADD_NODE_TO_PRIVATE_NETWORK(AddNodeToPrivateNetworkMessage.Companion::fromStream),
    ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE(AddNodeToPrivateNetworkResponse.Companion::fromStream),
    CERTIFICATE_SIGNING_REQUESTS(CertificateSigningRequestsRetrievalMessage.Companion::fromStream),
    CERTIFICATE_SIGNING_REQUESTS_RESPONSE(CertificateSigningRequestsResponse.Companion::fromStream),
    CERTIFICATE_SUBMISSION(CertificateSubmissionMessage.Companion::fromStream),
    CERTIFICATE_SUBMISSION_RESPONSE(CertificateSubmissionResponse.Companion::fromStream),
    /**
     * The ping request has no payload to read: the lambda ignores the buffer and builds a fresh
     * DoormanPingMessage, while PING_RESPONSE is still decoded from the stream.
     */
    PING({ DoormanPingMessage() }),
    PING_RESPONSE(DoormanPingResponse.Companion::fromStream);
}
