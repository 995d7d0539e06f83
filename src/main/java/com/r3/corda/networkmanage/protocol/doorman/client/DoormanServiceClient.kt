package com.r3.corda.networkmanage.protocol.doorman.client

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.protocol.EZMServiceClient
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
import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import com.r3.ezm.core.sockets.client.NSSocketMessagePromise

import java.security.cert.CertPath
import java.util.UUID

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.uncheckedCast

/**
 * Incoming frames are decoded by their DoormanProtocol ordinal. Client and server must share the
 * same constant order, and an unknown ordinal throws ArrayIndexOutOfBoundsException before any
 * decoding starts.
 */
class DoormanServiceClient(remoteHost: String, remotePort: Int, config: SocketConfig) : NSNettyClient(
        remoteHost,
        remotePort,
        DoormanProtocolClientDispatcher(),
        { ordinal, buffer -> DoormanProtocol.values()[ordinal].fromStream(buffer) },
        config), EZMServiceClient<DoormanPingResponse> {

    // The generic cast is unchecked. If the server answers with another message type, the
    // ClassCastException only appears where the result is used.
    override fun pingServer(): NSSocketMessagePromise<DoormanPingResponse> = uncheckedCast(writeAndRead(DoormanPingMessage()))

    /**
     * Create a new private network
     * @param networkId UUID of the new network
     * @param networkName The name of the new network
     * @param autoEnrol Whether nodes should be added to the network automatically
     */
    fun newPrivateNetwork(networkId: UUID, networkName: String, autoEnrol: Boolean): NSSocketMessagePromise<NewPrivateNetworkResponse> {
        return uncheckedCast(writeAndRead(NewPrivateNetworkMessage(networkId, networkName, autoEnrol)))
    }

    /**
     * Get a Private network Mapping for the specific public keyHash.
     * @param publicKeyHash PublicKey Hash of the Node.
     */
    fun getPrivateNetworkMapping(publicKeyHash: SecureHash): NSSocketMessagePromise<RetrievePrivateNetworkMappingResponse> {
        return uncheckedCast(writeAndRead(RetrievePrivateNetworkMappingMessage(publicKeyHash)))
    }

    /**
     * Add a node to a private network by its X500Name
     * @param identity X500 identity of the node.
     * @param privateNetworkId Network uuid, or null
     */
    fun addNodeToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?): NSSocketMessagePromise<AddNodeToPrivateNetworkResponse> {
        // A null privateNetworkId goes on the wire as a zero-length field and decodes back to
        // null.
        return uncheckedCast(writeAndRead(AddNodeToPrivateNetworkMessage(identity, privateNetworkId)))
    }

    /**
     * Retrieve certificate signing requests with status
     */
    fun getRequests(requestStatus: RequestStatus): NSSocketMessagePromise<CertificateSigningRequestsResponse> {
        return uncheckedCast(writeAndRead(CertificateSigningRequestsRetrievalMessage(requestStatus)))
    }

    /**
     * Submit the certificate path issued for a signing request
     */
    fun submitCertificate(requestId: String, signers: String, certPath: CertPath): NSSocketMessagePromise<CertificateSubmissionResponse> {
        return uncheckedCast(writeAndRead(CertificateSubmissionMessage(requestId, signers, certPath)))
    }

}
