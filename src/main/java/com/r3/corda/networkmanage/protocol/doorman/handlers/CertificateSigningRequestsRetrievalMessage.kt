/*
 * Asks for the certificate signing requests that have one status, sent on the wire as the 4-byte
 * ordinal of that RequestStatus.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

class CertificateSigningRequestsRetrievalMessage(val status: RequestStatus) :
        NSSocketMessageResponds<DoormanProtocol>(DoormanProtocol.CERTIFICATE_SIGNING_REQUESTS) {
    companion object {
        fun fromStream(b: ByteBuf): CertificateSigningRequestsRetrievalMessage {
            // The value indexes the enum, so both ends must share the same constant order. An int
            // outside that range throws ArrayIndexOutOfBoundsException.
            val status = RequestStatus.values()[b.readInt()]
            return CertificateSigningRequestsRetrievalMessage(status)
        }
    }

    override fun toStream(b: ByteBuf) {
        b.writeInt(status.ordinal)
    }
}
