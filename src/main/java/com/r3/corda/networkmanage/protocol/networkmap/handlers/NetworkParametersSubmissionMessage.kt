/*
 * Sends new network parameters with an optional signature as two length-prefixed serialized
 * blocks, parameters first. fromStream reads the blocks in the order toStream writes them, so a
 * change to one side needs the same change to the other.
 */
package com.r3.corda.networkmanage.protocol.networkmap.handlers

import com.r3.corda.networkmanage.protocol.networkmap.NetworkMapProtocol
import com.r3.corda.networkmanage.protocol.readAndDeserialize
import com.r3.corda.networkmanage.protocol.readAndDeserializeOrNull
import com.r3.ezm.core.sockets.NSSocketMessageResponds
import io.netty.buffer.ByteBuf
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.serialize

/**
 * Wire layout: an int length and the serialized parameters, then an int length and the serialized
 * signature (0 for none).
 */
class NetworkParametersSubmissionMessage(val networkParameters: NetworkParameters, val signature: DigitalSignatureWithCert?)
    : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SUBMIT_NETWORK_PARAMETERS) {
    companion object {
        fun fromStream(b: ByteBuf): NetworkParametersSubmissionMessage {
            // The parameters are mandatory: a zero or bad length throws here instead of yielding
            // null.
            val networkParameters = b.readAndDeserialize<NetworkParameters>(b.readInt())!!
            // A signature length of 0 makes readAndDeserializeOrNull return null without reading,
            // which restores an absent signature.
            return NetworkParametersSubmissionMessage(networkParameters, b.readAndDeserializeOrNull<DigitalSignatureWithCert>(b.readInt()))
        }
    }

    override fun toStream(b: ByteBuf) {
        val parametersBytes = networkParameters.serialize().bytes
        b.writeInt(parametersBytes.size)
        b.writeBytes(parametersBytes)
        // A missing signature is written as length 0 with no bytes after it.
        val signatureBytes = signature?.serialize()?.bytes ?: ByteArray(0)
        b.writeInt(signatureBytes.size)
        b.writeBytes(signatureBytes)
    }
}
