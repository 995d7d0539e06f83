/*
 * Handles decoded network map protocol requests on a Netty channel: each request is matched by its
 * runtime type, served from NetworkMapStorage or NodeInfoRetriever, and answered through ctx.reply
 * with the matching response message. The submission and flag day branches catch storage
 * exceptions themselves and put the exception message in the response, so a storage failure there
 * still produces a reply. Failures anywhere else are caught by the outer handler and logged, and
 * no reply is sent. The only fields are the two injected dependencies, which lets one instance be
 * shared.
 */
package com.r3.corda.networkmanage.protocol.networkmap.server

import com.r3.corda.networkmanage.common.persistence.NetworkMapStorage
import com.r3.corda.networkmanage.common.sockets.toNetworkMapsData
import com.r3.corda.networkmanage.common.sockets.toNetworkParametersData
import com.r3.corda.networkmanage.common.sockets.toParametersUpdateData
import com.r3.corda.networkmanage.doorman.NodeInfoRetriever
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
import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.server.NSNettyServerDispatcher
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import net.corda.core.utilities.contextLogger
import java.time.Instant

/**
 * Sharable lets Netty add this single instance to several channel pipelines at once. That works
 * because the fields are only read while handling a message.
 */
@ChannelHandler.Sharable
class NetworkMapProtocolServerDispatcher(
        private val networkMapStorage: NetworkMapStorage,
        private val nodeInfoRetriever: NodeInfoRetriever) :
        NSNettyServerDispatcher<NSSocketMessage<NetworkMapProtocol>>("Network Map Server Dispatcher") {
    companion object {
        val logger = contextLogger()
    }

    /**
     * Netty calls this for each inbound message. A null message returns at once, without logging
     * and without a reply.
     */
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<NetworkMapProtocol>?) {
        msg ?: return
        try {
            // The concrete class comes from the socket server's decoder, which picks a
            // NetworkMapProtocol entry by the received ordinal and calls its fromStream.
            when(msg){
                is NodeInfoHashesRetrievalMessage -> {
                    logger.info("Handle Node Info Hashes Retrieve - nsMessage:${msg.id}")
                    val nodeInfoHashes = nodeInfoRetriever.getNodeInfoHashes()
                    ctx.reply(msg, NodeInfoHashesResponseMessage(nodeInfoHashes))
                }
                is NetworkMapsRetrievalMessage -> {
                    logger.info("Handle Network Maps Retrieve - nsMessage:${msg.id}")
                    // The storage result is converted to the socket data form before it is wrapped
                    // in the response.
                    val networkMaps = networkMapStorage.getNetworkMaps().toNetworkMapsData()
                    ctx.reply(msg, NetworkMapsResponseMessage(networkMaps))
                }
                is NetworkMapSubmissionMessage -> {
                    logger.info("Handle Network Map Submission - nsMessage:${msg.id}")
                    // The value stays null only if saving does not throw. An exception whose
                    // message is null also leaves it null, which is the same value a successful
                    // save sends.
                    var errorMessage : String? = null
                    try{
                        networkMapStorage.saveNewNetworkMap(msg.networkId, msg.signedNetworkMap)
                    }
                    catch (e : Exception){
                        errorMessage = e.message
                        logger.error("Exception whilst submitting signed network map: ${errorMessage}")
                    }
                    ctx.reply(msg, NetworkMapSubmissionResponse(errorMessage))
                }
                is LatestNetworkParametersRetrievalMessage -> {
                    logger.info("Handle Latest Network Parameters Retrieve - nsMessage:${msg.id}")
                    val networkParametersEntity = networkMapStorage.getLatestNetworkParameters()
                    // If no parameters are stored, the entity is null and the response carries
                    // null data instead of failing.
                    ctx.reply(msg, LatestNetworkParametersResponseMessage(networkParametersEntity?.toNetworkParametersData()))
                }
                is CurrentNetworkParametersUpdateRetrievalMessage -> {
                    logger.debug("Handle Current Network Parameters Update Retrieve - nsMessage:${msg.id}")
                    val currentUpdate = networkMapStorage.getCurrentParametersUpdate()
                    // If there is no current update, the response carries null.
                    ctx.reply(msg, CurrentNetworkParametersUpdateResponseMessage(currentUpdate?.toParametersUpdateData()))
                }
                is NetworkParametersSubmissionMessage -> {
                    logger.info("Handle Network Parameters Submission - nsMessage:${msg.id}")
                    var errorMessage : String? = null
                    try{
                        networkMapStorage.saveNetworkParameters(msg.networkParameters, msg.signature)
                    }
                    catch (e : Exception){
                        errorMessage = e.message
                        logger.error("Exception whilst submitting signed network parameters network: ${errorMessage}")
                    }
                    ctx.reply(msg, NetworkParametersSubmissionResponse(errorMessage))
                }
                is SwitchFlagDayMessage -> {
                    logger.info("Handle Switch Flag Day - nsMessage:${msg.id}")
                    var errorMessage : String? = null
                    try{
                        // updateId is the long that SwitchFlagDayMessage.fromStream read from the
                        // request.
                        networkMapStorage.switchFlagDay(msg.updateId)
                    }
                    catch (e : Exception){
                        errorMessage = e.message
                        logger.error("Exception whilst switch flag day: ${errorMessage}")
                    }
                    // SwitchFlagDayResponse writes a zero length for null, and otherwise the UTF-8
                    // byte length followed by the bytes. For example, "bad" is sent as 3 plus
                    // three bytes. The client reads any length of zero or less as null, so an
                    // empty message also arrives as null.
                    ctx.reply(msg, SwitchFlagDayResponse(errorMessage))
                }
                is NetworkMapPingMessage -> {
                    // A ping needs no storage; the reply carries only the server's current time.
                    ctx.reply(msg, NetworkMapPingResponse(Instant.now()))
                }
                else -> {
                    // Unrecognised types are only logged, and the client receives no reply.
                    logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
                }
            }
        } catch (e: Exception) {
            // This catches exceptions from the retrieval branches and from ctx.reply itself. The
            // request is then dropped without any response.
            logger.error("Error while handling socket client message $msg: ${e.message}")
        }
    }
}
