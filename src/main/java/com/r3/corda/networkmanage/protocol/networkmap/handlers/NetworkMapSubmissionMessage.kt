package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.readAndDeserialize
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * Wire layout: an int UTF-8 byte length and the network id (0 for the public map, so an empty id
 * also reads back as null), then an int length and the serialized signed map.
 */
class NetworkMapSubmissionMessage(val networkId: String?, val signedNetworkMap: SignedDataWithCert<NetworkMap>)
    : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_MAP) {
    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionMessage {
            val networkIdLen = b.readInt()
            val networkId = if (networkIdLen > 0) b.readCharSequence(networkIdLen, Charsets.UTF_8).toString() else null
            return NetworkMapSubmissionMessage(networkId, b.readAndDeserialize<SignedDataWithCert<NetworkMap>>(b.readInt())!!)
        }
    }

    override fun toStream(b: ByteBuf) {
        val networkIdBytes = networkId?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        b.writeInt(networkIdBytes.size)
        b.writeBytes(networkIdBytes)
        val mapBytes = signedNetworkMap.serialize().bytes
        b.writeInt(mapBytes.size)
        b.writeBytes(mapBytes)
    }
}
