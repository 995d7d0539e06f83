/*
 * Handles decoded doorman requests on the server side and answers each one through the same
 * channel context. Each storage-backed request follows the same shape: log it, call the private
 * network or certificate signing request storage, turn any exception into an error string, then
 * send the matching response, so storage failures reach the client as text in the reply. A null
 * message is ignored, a ping is answered with the server clock, and an unknown message type is
 * only logged.
 */
package com.r3.corda.networkmanage.protocol.doorman.server

import com.r3.corda.networkmanage.common.persistence.CertificateSigningRequestStorage
import com.r3.corda.networkmanage.common.persistence.PrivateNetworkMapGlobalStorage
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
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
import com.r3.ezm.core.sockets.server.NSNettyServerDispatcher

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

import java.time.Instant

import net.corda.core.utilities.contextLogger

/**
 * Marked sharable so one instance may serve every channel; it holds no per-connection state, only
 * the two storage references, so any field added here would be seen by all connections at once.
 */
@ChannelHandler.Sharable
class DoormanProtocolServerDispatcher(private val privateNetworkMapStorage: PrivateNetworkMapGlobalStorage,
                                      private val csrStorage: CertificateSigningRequestStorage) : NSNettyServerDispatcher<NSSocketMessage<DoormanProtocol>>("Doorman Server Dispatcher") {

    companion object {
        val logger = contextLogger()
    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<DoormanProtocol>?) {
        msg?.let {
            when (msg) {
                is NewPrivateNetworkMessage -> {
                    logger.info("Handling New Private Network Submission- nsMessage:${msg.id}, networkId:${msg.networkId}")
                    // errorMessage stays null unless the storage call throws, and is sent
                    // unchanged in the reply.
                    var errorMessage: String? = null
                    try {
                        privateNetworkMapStorage.newPrivateNetwork(msg.networkId, msg.networkName, msg.autoEnrol)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst submitting new private network: $errorMessage")
                    }
                    ctx.reply(msg, NewPrivateNetworkResponse(errorMessage = errorMessage))
                }
                is RetrievePrivateNetworkMappingMessage -> {
                    logger.info("Handling Private Network Mapping Retrieve Request - nsMessage:${msg.id}, publicKeyHash:${msg.publicKeyHash}")
                    var errorMessage: String? = null
                    val csr = try {
                        // Two failure paths share errorMessage: a missing CSR sets one text and
                        // yields null from run, while a storage exception sets another; either way
                        // csr is null and the reply carries no network ID.
                        csrStorage.getRequest(msg.publicKeyHash) ?: run {
                            errorMessage = "Could not find CSR for public key ${msg.publicKeyHash}."
                            null
                        }
                    } catch (e: Exception) {
                        errorMessage = "Error whilst retrieving CSR for public key ${msg.publicKeyHash}: ${e.message}"
                        null
                    }

                    errorMessage?.let { logger.error(it) }
                    // The reply echoes the requested hash; if the CSR exists but its
                    // privateNetwork is null, the response carries neither an ID nor an error.
                    ctx.reply(msg, RetrievePrivateNetworkMappingResponse(msg.publicKeyHash, csr?.privateNetwork, errorMessage))
                }
                is AddNodeToPrivateNetworkMessage -> {
                    // A null networkId is logged as the public network and passed unchanged to
                    // storage.
                    logger.info("Handling add node to private network request - nsMessage:${msg.id}, identity:${msg.identity}, networkId:${msg.networkId ?: "public network"}")
                    var errorMessage: String? = null
                    try {
                        csrStorage.addLegalIdentityPrivateNetwork(msg.identity, msg.networkId)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst adding node ${msg.identity} to ${msg.networkId?.let { "private network $it" } ?: "public network"}: $errorMessage")
                    }
                    ctx.reply(msg, AddNodeToPrivateNetworkResponse(errorMessage))
                }
                is CertificateSigningRequestsRetrievalMessage -> {
                    logger.info("Handling certificate signing request retrieval nsMessage:${msg.id}, status:${msg.status}")
                    var errorMessage: String? = null

                    val requests = try {
                        csrStorage.retrieveRequests(msg.status)
                    } catch (e: Exception) {
                        errorMessage = "Error whilst retrieving CSRs for status ${msg.status}: ${e.message}"
                        null
                    }

                    errorMessage?.let { logger.error(it) }
                    // On failure requests is null, so an empty set is sent alongside the error
                    // instead of a null collection.
                    ctx.reply(msg, CertificateSigningRequestsResponse(requests ?: emptySet(), errorMessage))
                }
                is CertificateSubmissionMessage -> {
                    logger.info("Handling certificate submission nsMessage:${msg.id}, request ID:${msg.requestId}")
                    var errorMessage: String? = null
                    try {
                        csrStorage.putCertificatePath(msg.requestId, msg.certPath, msg.signers)
                    } catch (e: Exception) {
                        errorMessage = e.message
                        logger.error("Exception whilst putting a certificate for the CSR: request ID = ${msg.requestId}: $errorMessage")
                    }
                    ctx.reply(msg, CertificateSubmissionResponse(errorMessage))
                }
                is DoormanPingMessage -> {
                    // Ping touches no storage; the reply holds the server's current time from
                    // Instant.now().
                    ctx.reply(msg, DoormanPingResponse(Instant.now()))
                }
                else -> {
                    // Unknown types get no reply, so a client waiting on one will not hear back
                    // from this dispatcher; the protocol ordinal in the log identifies the type.
                    logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
                }
            }
        }
    }
}
