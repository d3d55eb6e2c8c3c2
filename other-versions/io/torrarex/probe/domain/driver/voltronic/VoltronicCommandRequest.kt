/*
 * Builds the frame sent to a Voltronic device: the ASCII command, its two CRC bytes, then a
 * carriage return. toByteBuffer passes the constructor's command to the overridable builder.
 */
package io.torrarex.probe.domain.driver.voltronic

import io.torrarex.probe.util.Util
import java.nio.ByteBuffer

open class VoltronicCommandRequest(private val command: String) {
    open fun constructCommandBuffer(command: String): ByteBuffer {
        // Voltronic packet structure:
        // Packet = Payload_Ascii + CRC[XHL](2 bytes) + 0x0d
        val commandBuffer = ByteBuffer.allocate(command.length + 3)

        val buffer = ByteBuffer.allocate(4)
        val crc = buffer.putInt(Util.calculateCrc16(command.toByteArray())).array()

        commandBuffer.put(command.toByteArray())
        // putInt stored the CRC big-endian, so offsets 2 and 3 hold its low 16 bits, high byte
        // first.
        commandBuffer.put(crc, 2, 2)
        commandBuffer.put(0x0d.toByte())

        return commandBuffer
    }

    fun toByteBuffer(): ByteBuffer {
        return constructCommandBuffer(command)
    }
}
