package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf

/**
 * Switch flag day Request message.
 *
 * @property updateId ID of [ParametersUpdateEntity] that should switch the flag day
 */
class SwitchFlagDayMessage(val updateId: Long)
    : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SWITCH_FLAG_DAY) {
    /**
     * The body is one 8-byte long, and fromStream must read exactly this field in this order.
     */
    override fun toStream(b : ByteBuf){
        b.writeLong(updateId)
    }
    companion object {
        fun fromStream(b: ByteBuf) : SwitchFlagDayMessage{
            return SwitchFlagDayMessage(b.readLong())
        }
    }
}
