/*
 * Carries an optional error text as a 4-byte UTF-8 byte count followed by that many bytes, with a
 * count of 0 standing for null.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf


class AddNodeToPrivateNetworkResponse(val errorMessage: String?) : NSSocketMessageNoResponse<DoormanProtocol>(DoormanProtocol.ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE) {
    companion object {
        fun fromStream(b: ByteBuf): AddNodeToPrivateNetworkResponse {
            val len = b.readInt()
            // Any count of 0 or below decodes to null, so an empty errorMessage also comes back as
            // null. For example, "é" is sent as count 2 followed by two bytes.
            val errorMessage = if(len > 0) b.readCharSequence(len,  Charsets.UTF_8).toString() else null
            return AddNodeToPrivateNetworkResponse(errorMessage)
        }
    }

    override fun toStream(b: ByteBuf) {
        if(errorMessage == null){
            b.writeInt(0)
        }else{
            // Length in UTF-8 bytes, as read back by fromStream
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
}
