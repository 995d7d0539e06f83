/*
 * Maps each network map message kind to a function that builds the matching NSSocketMessage from a
 * Netty ByteBuf. Each constant is declared as a pair: the request first, then its _RESPONSE. A
 * caller that knows a message's kind picks the constant and calls its fromStream with the received
 * bytes. The payload parsing itself is done by each message class's own fromStream.
 */
package com.r3.corda.networkmanage.protocol.networkmap

import com.r3.corda.networkmanage.protocol.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.SwitchFlagDayMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.SwitchFlagDayResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapPingResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NodeInfoHashesRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapsRetrievalMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapSubmissionMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkParametersSubmissionMessage
import com.r3.corda.networkmanage.protocol.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.ezm.core.sockets.NSSocketMessage
import io.netty.buffer.ByteBuf

/**
 * The deserializer is held per constant, so adding a message kind means adding a constant here
 * with its deserializer.
 */
enum class NetworkMapProtocol(
        /**
         * Deserializes the message of this type from the given [ByteBuf].
         */
        val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    /**
     * Requests built with a no-argument constructor ignore the buffer, so none of its bytes are
     * consumed and its reader index stays where it was.
     */
    NODE_INFO_HASHES({ NodeInfoHashesRetrievalMessage() }),
    /**
     * Responses hand the whole buffer to the message class's companion fromStream, which decides
     * how many bytes to read.
     */
    NODE_INFO_HASHES_RESPONSE({ bytes -> NodeInfoHashesResponseMessage.fromStream(bytes) }),
    NETWORK_MAPS({ NetworkMapsRetrievalMessage() }),
    NETWORK_MAPS_RESPONSE({ bytes -> NetworkMapsResponseMessage.fromStream(bytes) }),
    /**
     * Submissions carry a payload, so unlike the retrieval requests they read it from the buffer.
     */
    SUBMIT_NETWORK_MAP({ bytes -> NetworkMapSubmissionMessage.fromStream(bytes) }),
    SUBMIT_NETWORK_MAP_RESPONSE({ bytes -> NetworkMapSubmissionResponse.fromStream(bytes) }),
    SUBMIT_NETWORK_PARAMETERS({ bytes -> NetworkParametersSubmissionMessage.fromStream(bytes) }),
    SUBMIT_NETWORK_PARAMETERS_RESPONSE({ bytes -> NetworkParametersSubmissionResponse.fromStream(bytes) }),
    LATEST_NETWORK_PARAMETERS({ LatestNetworkParametersRetrievalMessage() }),
    LATEST_NETWORK_PARAMETERS_RESPONSE({ bytes -> LatestNetworkParametersResponseMessage.fromStream(bytes) }),
    CURRENT_NETWORK_PARAMETERS_UPDATE({ CurrentNetworkParametersUpdateRetrievalMessage() }),
    CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE({ bytes -> CurrentNetworkParametersUpdateResponseMessage.fromStream(bytes) }),
    /**
     * The flag day switch request also reads a payload from the buffer.
     */
    SWITCH_FLAG_DAY({ bytes -> SwitchFlagDayMessage.fromStream(bytes) }),
    SWITCH_FLAG_DAY_RESPONSE({ bytes -> SwitchFlagDayResponse.fromStream(bytes) }),
    PING({ NetworkMapPingMessage() }),
    /**
     * The last constant ends without a trailing semicolon because the enum declares no members
     * after its constants.
     */
    PING_RESPONSE({ bytes -> NetworkMapPingResponse.fromStream(bytes) })
}
