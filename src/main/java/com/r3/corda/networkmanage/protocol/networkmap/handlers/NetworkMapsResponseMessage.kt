/*
 * Returns the network maps as one length-prefixed serialized block; fromStream reads the int
 * prefix first and passes it as the size to readAndDeserialize.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.common.sockets.NetworkMapsData
import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.readAndDeserialize
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.serialize

/**
 * Wire layout: an int length, then the serialized maps.
 */
class NetworkMapsResponseMessage(val networkMaps: NetworkMapsData) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS_RESPONSE) {
    companion object {
        /**
         * readAndDeserialize throws rather than returning null on bad input, so !! only narrows
         * the type.
         */
        fun fromStream(b: ByteBuf): NetworkMapsResponseMessage = NetworkMapsResponseMessage(b.readAndDeserialize<NetworkMapsData>(b.readInt())!!)
    }

    override fun toStream(b: ByteBuf) {
        // The int written here is the byte count the reader passes as size.
        val bytes = networkMaps.serialize().bytes
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }
}
