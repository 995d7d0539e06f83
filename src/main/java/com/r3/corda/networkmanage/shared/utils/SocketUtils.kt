/*
 * Frames serialized objects on a stream as a 4-byte length followed by the serialized bytes.
 * writeObject writes the length and the bytes, then flushes. readObject reads the length, collects
 * exactly that many bytes and deserializes them, so each frame starts where the previous one
 * ended.
 */
package com.r3.corda.networkmanage.shared.utils

import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private inline fun <reified T : Any> InputStream.readObject(): T {
    val dataInput = DataInputStream(this)
    val messageSize = dataInput.readInt()
    // writeObject never produces a negative length, so a negative value means the stream is
    // corrupt.
    if (messageSize < 0) throw IOException("Invalid message size: $messageSize")
    // A single read may return fewer bytes than the announced message size
    val messageBytes = readMessageBytes(dataInput, messageSize)
    return messageBytes.deserialize()
}

private fun readMessageBytes(input: InputStream, size: Int): ByteArray {
    // The buffer never exceeds 8192 bytes, so a 20000-byte message needs at least three reads:
    // 8192, 8192 and 3616. A size of 0 skips the loop and returns an empty array.
    val chunkSize = minOf(size, 8192)
    val output = ByteArrayOutputStream(chunkSize)
    val buffer = ByteArray(chunkSize)
    var remaining = size
    while (remaining > 0) {
        // Capping each read at the remaining count leaves the next frame's bytes in the stream.
        val read = input.read(buffer, 0, minOf(remaining, buffer.size))
        if (read < 0) throw EOFException("Stream ended before the announced message size was read")
        output.write(buffer, 0, read)
        remaining -= read
    }
    return output.toByteArray()
}

fun OutputStream.writeObject(message: Any) {
    val dataOutput = DataOutputStream(this)
    val messageBytes = message.serialize().bytes
    dataOutput.writeInt(messageBytes.size)
    dataOutput.write(messageBytes)
    dataOutput.flush()
}
