/*
 * Client for the network map service: each public method builds one request message, sends it with
 * writeAndRead and returns a promise typed as the matching response. Incoming bytes are turned
 * into messages by the decoder lambda given to the socket base, which looks up the protocol entry
 * by ordinal. The dispatcher passed in lists the same response classes these methods cast their
 * promises to. Requests need no particular order; each call stands on its own message.
 */
package com.r3.corda.networkmanage.protocol.networkmap.client

import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapSubmissionMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapsRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkParametersSubmissionMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NodeInfoHashesRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.SwitchFlagDayMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.SwitchFlagDayResponse
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import com.r3.ezm.core.sockets.client.NSSocketMessagePromise

import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.internal.uncheckedCast
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * The decoder turns the incoming ordinal into a protocol entry with getOrNull, so an out-of-range
 * value fails cleanly. For example, if the protocol has ten entries, ordinals 0 to 9 decode and
 * ordinal 12 gives null and throws NetworkServicesSocketException instead of an index error.
 */
class NetworkMapServiceClient(
        remoteHost: String,
        remotePort: Int,
        config: SocketConfig
) : NSNettyClient(
        remoteHost,
        remotePort,
        NetworkMapProtocolClientDispatcher(),
        // Decodes an incoming message using the protocol entry at the given ordinal
        { ordinal, buf ->
            (NetworkMapProtocol.values().getOrNull(ordinal)
                    ?: throw NetworkServicesSocketException("Unknown message type: $ordinal")).fromStream(buf)
        },
        config
), EZMServiceClient<NetworkMapPingResponse> {
    /**
     * Retrieve the network maps.
     */
    fun networkMapsRetrieval(): NSSocketMessagePromise<NetworkMapsResponseMessage> {
        // uncheckedCast only changes the promise's static type, so a reply of the wrong class
        // shows up later, when its value is read, not here.
        return writeAndRead(NetworkMapsRetrievalMessage()).uncheckedCast()
    }

    /**
     * Retrieve NodeInfo hashes.
     */
    fun nodeInfoHashesRetrieval(): NSSocketMessagePromise<NodeInfoHashesResponseMessage> {
        // The request has no payload; the hashes come back in the response message.
        return writeAndRead(NodeInfoHashesRetrievalMessage()).uncheckedCast()
    }

    /**
     * Retrieve latest network parameters.
     */
    fun latestNetworkParametersRetrieval(): NSSocketMessagePromise<LatestNetworkParametersResponseMessage> {
        // The reply's parameters field can be null, because a length of zero on the wire decodes
        // to null.
        return writeAndRead(LatestNetworkParametersRetrievalMessage()).uncheckedCast()
    }

    /**
     * Retrieve current parameters update.
     */
    fun currentParametersUpdateRetrieval(): NSSocketMessagePromise<CurrentNetworkParametersUpdateResponseMessage> {
        // As with the latest parameters, the update in the reply may be null when the server sends
        // a zero length.
        return writeAndRead(CurrentNetworkParametersUpdateRetrievalMessage()).uncheckedCast()
    }

    /**
     * Submit new network map.
     */
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>): NSSocketMessagePromise<NetworkMapSubmissionResponse> {
        // networkId may be null and is passed to the message unchanged, together with the signed
        // map.
        return writeAndRead(NetworkMapSubmissionMessage(networkId, signedNetworkMap)).uncheckedCast()
    }

    /**
     * Submit new network parameters with an optional signature.
     */
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NSSocketMessagePromise<NetworkParametersSubmissionResponse> {
        // A null signature is passed through, so parameters can be submitted unsigned.
        return writeAndRead(NetworkParametersSubmissionMessage(networkParameters, signature)).uncheckedCast()
    }

    /**
     * Switch network parameters.
     */
    fun switchFlagDay(updateId: Long): NSSocketMessagePromise<SwitchFlagDayResponse> {
        // updateId is sent as-is; this client does not check it.
        return writeAndRead(SwitchFlagDayMessage(updateId)).uncheckedCast()
    }

    // Fulfils the EZMServiceClient ping contract with the network map's own ping message, typing
    // the promise to NetworkMapPingResponse.
    override fun pingServer(): NSSocketMessagePromise<NetworkMapPingResponse> {
        return writeAndRead(NetworkMapPingMessage()).uncheckedCast()
    }
}
