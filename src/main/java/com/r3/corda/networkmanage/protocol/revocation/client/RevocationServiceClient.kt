/*
 * Sends revocation protocol requests over a Netty socket and returns promises for the typed
 * replies. Each call builds a request message and passes it to writeAndRead. It then narrows the
 * returned promise to the reply type it expects. Incoming frames are decoded by the lambda given
 * to the base class. It uses the frame's ordinal to pick a RevocationProtocol entry and calls that
 * entry's fromStream on the buffer. The dispatcher built here is the one that knows the response
 * classes.
 */
package com.r3.corda.networkmanage.protocol.revocation.client

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.corda.networkmanage.protocol.revocation.CertificateRevocationListSubmission
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrlSubmissionResponse
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.CrrsByStatusResponseMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingMessage
import com.r3.corda.networkmanage.protocol.revocation.handlers.RevocationPingResponse
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import com.r3.ezm.core.sockets.client.NSSocketMessagePromise
import net.corda.core.internal.uncheckedCast
import java.security.cert.X509CRL
import java.time.Instant

/**
 * A client to connect to a revocation service
 */
class RevocationServiceClient (remoteHost: String,
                               remotePort: Int,
                               config: SocketConfig) : NSNettyClient(remoteHost, remotePort,
                                                                     RevocationProtocolClientDispatcher(),
                                                                     { ordinal, buf -> RevocationProtocol.values()[ordinal].fromStream(buf) },
                                                                     config),
                                                       EZMServiceClient<RevocationPingResponse> {

    // Requests the revocation list for one issuer; the reply's crl is null when the server sends a
    // zero length.
    fun crlRetrieval(issuer: String) : NSSocketMessagePromise<CrlRetrievalResponseMessage> {
        // The cast is unchecked, so the promise type holds only if the server replies with a
        // CrlRetrievalResponseMessage.
        return writeAndRead(CrlRetrievalMessage(issuer)).uncheckedCast()
    }

    // Asks for every revocation request in the given status; the status travels as its enum
    // ordinal.
    fun crrsByStatus(status: RequestStatus) : NSSocketMessagePromise<CrrsByStatusResponseMessage> {
        return writeAndRead(CrrsByStatusMessage(status)).uncheckedCast()
    }

    // Submits a revocation list. Only the issuer travels as its own length-prefixed field; the
    // list, signer and revocation time are bundled into one serialized submission.
    fun saveCertificateRevocationList(crl: X509CRL,
                    issuer: String,
                    signedBy: String,
                    revokedAt: Instant) : NSSocketMessagePromise<CrlSubmissionResponse> {
        // The reply's errorMessage is null when the server wrote a zero length, and also when it
        // wrote an empty message.
        return writeAndRead(CrlSubmissionMessage(
            issuer,
            CertificateRevocationListSubmission(
                crl,
                signedBy,
                revokedAt
            )
        )).uncheckedCast()
    }

    /**
     * Pings the server, which is expected to respond
     */
    override fun pingServer(): NSSocketMessagePromise<RevocationPingResponse> {
        // The ping carries no payload and expects a RevocationPingResponse.
        return writeAndRead(RevocationPingMessage()).uncheckedCast()
    }
}
