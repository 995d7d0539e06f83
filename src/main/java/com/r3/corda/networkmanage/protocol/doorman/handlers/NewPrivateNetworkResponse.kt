/*
 * Carries the result of creating a private network. The body is either a 4-byte length followed by
 * the UTF-8 error text, or a length of 0 when there is no error, the same layout as the
 * certificate submission response.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil

class NewPrivateNetworkResponse(val errorMessage: String?) : NSSocketMessageNoResponse<DoormanProtocol>(DoormanProtocol.NEW_PRIVATE_NETWORK_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        if(errorMessage == null) {
            b.writeInt(0)
        } else {
            b.writeInt(ByteBufUtil.utf8Bytes(errorMessage))
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }

    companion object{
        fun fromStream(b: ByteBuf): NewPrivateNetworkResponse {
            val errorMessageLen = b.readInt()
            // A zero length means there is no error message
            val errorMessage: String? = if(errorMessageLen > 0 ) {
                b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString()
            } else {
                null
            }
            return NewPrivateNetworkResponse(errorMessage)
        }
    }
}
