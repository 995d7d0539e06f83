package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf

/**
 * Switch flag day Response message.
 *
 * @property errorMessage the error message to send back to the client, either from the storage or for other exceptions before that
 */
class SwitchFlagDayResponse(val errorMessage: String?)
    : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.SWITCH_FLAG_DAY_RESPONSE) {
        override fun toStream(b : ByteBuf){
            // A zero length prefix encodes a null error message, meaning the flag day switch
            // succeeded.
            if (errorMessage == null){
                b.writeInt(0)
            }
            else{
                // The length prefix is in UTF-8 bytes, as fromStream reads that many bytes
                val errorMessageBytes = errorMessage.toByteArray(Charsets.UTF_8)
                b.writeInt(errorMessageBytes.size)
                b.writeBytes(errorMessageBytes)
            }
        }
        companion object {
            fun fromStream(b: ByteBuf) : SwitchFlagDayResponse{
                val errorMessageLen = b.readInt()
                // Any length of zero or less decodes as null without reading further bytes, so an
                // empty error string also arrives as null.
                val errorMessage = if(errorMessageLen > 0) b.readCharSequence(errorMessageLen, Charsets.UTF_8).toString() else null
                return SwitchFlagDayResponse(errorMessage)
            }
        }
}
