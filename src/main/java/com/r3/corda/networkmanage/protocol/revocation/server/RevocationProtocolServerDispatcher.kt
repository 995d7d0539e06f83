/*
 * Handles each decoded revocation message by its type. CRL retrieval and revocation-request
 * queries read the storages, a CRL submission writes to one, and a ping returns the current time.
 * Each handled request is answered through the channel context, paired with the incoming message.
 */
package com.r3.corda.networkmanage.protocol.revocation.server

import com.r3.corda.networkmanage.common.persistence.CertificateRevocationListStorage
import com.r3.corda.networkmanage.common.persistence.CertificateRevocationRequestStorage
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.ezm.core.sockets.NSSocketMessage
import com.r3.ezm.core.sockets.server.NSNettyServerDispatcher
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant
import net.corda.core.utilities.contextLogger

/**
 * One instance serves every channel; it holds only the two storages. A CRL submission failure is
 * answered with its message; other failures are logged and get no reply.
 */
@ChannelHandler.Sharable
class RevocationProtocolServerDispatcher(private val crlStorage: CertificateRevocationListStorage,
                                         private val crrStorage: CertificateRevocationRequestStorage)
    : NSNettyServerDispatcher<NSSocketMessage<RevocationProtocol>>("Revocation Server Dispatcher") {
    companion object {
        val logger = contextLogger()
    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<RevocationProtocol>?) {
        // A null message is dropped with no reply and no log entry.
        msg ?: return
        try {
            when (msg) {
                is CrlRetrievalMessage -> {
                    logger.info("Handle CRL Retrieve - nsMessage:${msg.id}, issuer:${msg.issuer}")
                    ctx.reply(msg, CrlRetrievalResponseMessage(crlStorage.getCertificateRevocationList(msg.issuer)))
                }
                is CrrsByStatusMessage -> {
                    logger.info("Handle CRRs By Status - nsMessage:${msg.id}, status:${msg.status}")
                    // Storage results are turned into a set, so duplicate entries collapse in the
                    // response.
                    ctx.reply(msg, CrrsByStatusResponseMessage(crrStorage.getRevocationRequests(msg.status).toSet()))
                }
                is CrlSubmissionMessage -> {
                    logger.info("Handle CRL Submission - nsMessage:${msg.id}, issuer:${msg.issuer}")
                    // Stays null on success, so the reply's length prefix is 0 and the client
                    // reads success.
                    var errorMessage: String? = null
                    try {
                        // with exposes crl, signedBy and revokedAt from the submission, while the
                        // issuer comes from the message itself.
                        with(msg.submission) { crlStorage.saveCertificateRevocationList(crl, msg.issuer, signedBy, revokedAt) }
                    } catch (e: Exception) {
                        // A failure with no message falls back to toString, so the reply is never
                        // read as success.
                        errorMessage = e.message ?: e.toString()
                        logger.error("Exception whilst saving CRL: $errorMessage")
                    }
                    // The reply is sent whether or not saving failed; only its error text differs.
                    ctx.reply(msg, CrlSubmissionResponse(errorMessage))
                }
                is RevocationPingMessage -> ctx.reply(msg, RevocationPingResponse(Instant.now()))
                else -> logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
            }
        } catch (e: Exception) {
            // Catches failures in the other branches, including storage and reply errors. The
            // client then gets no reply, and only the message text is logged, without the stack
            // trace.
            logger.error("Error while handling socket client message $msg: ${e.message}")
        }
    }
}
