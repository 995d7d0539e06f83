/*
 * Asks for revocation requests in one status, sending the status as its enum ordinal in a 4-byte
 * int.
 */
package com.r3.corda.networkmanage.protocol.revocation.handlers

import com.r3.corda.networkmanage.api.model.RequestStatus
import com.r3.corda.networkmanage.protocol.revocation.RevocationProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

class CrrsByStatusMessage(val status: RequestStatus) :
    NSSocketMessageResponds<RevocationProtocol>(RevocationProtocol.CRR_BY_STATUS) {

    override fun toStream(b: ByteBuf) {
        b.writeInt(status.ordinal)
    }

    companion object {
        fun fromStream(b: ByteBuf) : CrrsByStatusMessage {
            // Both sides must list RequestStatus in the same order. For example, 2 maps to
            // values()[2], and an ordinal outside the array throws.
            return CrrsByStatusMessage(RequestStatus.values()[b.readInt()])
        }
    }
}
