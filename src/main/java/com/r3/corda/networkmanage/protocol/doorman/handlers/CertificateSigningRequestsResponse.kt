/*
 * Encodes a reply that holds a set of certificate signing requests and an optional error text. The
 * whole set goes out as one Corda-serialized blob behind an int length. After it comes the error
 * text as a UTF-8 byte count and bytes, or 0 when there is none. Both parts are always written,
 * even when the set is empty.
 */
package com.r3.corda.networkmanage.protocol.doorman.handlers

import com.r3.corda.networkmanage.api.model.CertificateSigningRequest
import com.r3.corda.networkmanage.protocol.doorman.DoormanProtocol
import com.r3.corda.networkmanage.protocol.exception.NetworkServicesSocketException
import com.r3.ezm.core.sockets.NSSocketMessageNoResponse

import io.netty.buffer.ByteBuf


import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CertificateSigningRequestsResponse(val requests: Set<CertificateSigningRequest>, val errorMessage: String?) : NSSocketMessageNoResponse<DoormanProtocol>(DoormanProtocol.CERTIFICATE_SIGNING_REQUESTS_RESPONSE) {
    companion object {
        fun fromStream(b: ByteBuf): CertificateSigningRequestsResponse {
            val len = b.readInt()
            // The length is checked against the buffer before allocating, so a garbled prefix
            // fails with NetworkServicesSocketException.
            if (len < 0 || len > b.readableBytes()) {
                throw NetworkServicesSocketException("Invalid data length: $len")
            }
            val requests = try {
                val buffer = ByteArray(len)
                b.readBytes(buffer)
                buffer.deserialize<Set<CertificateSigningRequest>>()
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: " + e.message)
            }

            val messageLen = b.readInt()
            // A count of 0 decodes to null, so both a null and an empty error text come back as
            // null.
            val errorMessage = if (messageLen > 0) b.readCharSequence(messageLen,  Charsets.UTF_8).toString() else null

            return CertificateSigningRequestsResponse(requests, errorMessage)
        }
    }

    override fun toStream(b: ByteBuf) {
        // The set is serialized as a single object. Three requests give one length prefix and one
        // blob, not three.
        val requestsBytes = requests.serialize().bytes
        b.writeInt(requestsBytes.size)
        b.writeBytes(requestsBytes)

        if(errorMessage == null){
            b.writeInt(0)
        }else{
            // Length in UTF-8 bytes, as read back by fromStream
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
}
