/*
 * Transfers the latest network parameters, or their absence, as a length-prefixed block of
 * serialized bytes. A zero length means null. fromStream and toStream must use the same layout of
 * one int then the body, or the two sides fall out of step.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.common.sockets.NetworkParametersData
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf

import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class LatestNetworkParametersResponseMessage(val networkParameters: NetworkParametersData?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_NETWORK_PARAMETERS_RESPONSE) {
    companion object {
        fun fromStream(b: ByteBuf): LatestNetworkParametersResponseMessage {
            // A negative length falls into the else branch just like zero and yields null.
            val networkParametersBytesSize = b.readInt()
            val networkParameters = if (networkParametersBytesSize > 0) {
                // Compared against readableBytes first: declaring 2048 bytes when 512 remain fails
                // fast with the two sizes in the message.
                if (networkParametersBytesSize > b.readableBytes()) {
                    throw NetworkServicesSocketException("Error while deserializing data: declared size $networkParametersBytesSize exceeds available ${b.readableBytes()} bytes")
                }
                try {
                    val networkParametersBytes = ByteArray(networkParametersBytesSize)
                    b.readBytes(networkParametersBytes)
                    networkParametersBytes.deserialize<NetworkParametersData>()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}")
                }
            } else null
            return LatestNetworkParametersResponseMessage(networkParameters)
        }
    }

    override fun toStream(b: ByteBuf) {
        // The zero length is the only null marker, so a real body is always written with its
        // positive byte count.
        if (networkParameters == null) {
            b.writeInt(0)
        } else {
            val networkParametersBytes = networkParameters.serialize()
            b.writeInt(networkParametersBytes.size)
            b.writeBytes(networkParametersBytes.bytes)
        }
    }
}
