/*
 * Carries the server's current parameters update, which may be absent, over the socket. The wire
 * form is a 4-byte length followed by that many serialized bytes, and a length of zero stands for
 * null. toStream writes this form and fromStream reads it back.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.common.sockets.ParametersUpdateData
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf

import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CurrentNetworkParametersUpdateResponseMessage(val parametersUpdate: ParametersUpdateData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE) {
    companion object {
        fun fromStream(b: ByteBuf): CurrentNetworkParametersUpdateResponseMessage {
            // Any length of zero or below is read as no update; only positive lengths read a body.
            val parametersUpdateBytesSize = b.readInt()
            val parametersUpdate = if (parametersUpdateBytesSize > 0) {
                // Checked before allocating, so a declared size of 5000 with 300 readable bytes
                // throws instead of allocating and then underflowing.
                if (parametersUpdateBytesSize > b.readableBytes()) {
                    throw NetworkServicesSocketException("Error while deserializing data: declared size $parametersUpdateBytesSize exceeds available ${b.readableBytes()} bytes")
                }
                try {
                    val parametersUpdateBytes = ByteArray(parametersUpdateBytesSize)
                    b.readBytes(parametersUpdateBytes)
                    parametersUpdateBytes.deserialize<ParametersUpdateData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
                }
            } else null
            return CurrentNetworkParametersUpdateResponseMessage(parametersUpdate)
        }
    }

    override fun toStream(b: ByteBuf) {
        // Writing 0 for null is the marker fromStream treats as no update.
        if (parametersUpdate == null) {
            b.writeInt(0)
        } else {
            val parametersUpdateBytes = parametersUpdate.serialize()
            b.writeInt(parametersUpdateBytes.size)
            b.writeBytes(parametersUpdateBytes.bytes)
        }
    }
}
