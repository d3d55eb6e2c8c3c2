/*
 * Frames a command for the device: each request holds one command string, and toByteBuffer hands
 * it to the overridable constructCommandBuffer.
 */
package io.torrarex.probe.domain.driver.voltronic

import io.torrarex.probe.util.Util
import java.nio.ByteBuffer

open class VoltronicCommandRequest(private val command: String) {

    fun toByteBuffer(): ByteBuffer {

        return constructCommandBuffer(this.command)
    }

    /***
     * Builds command bytes, the low two CRC bytes and a carriage return.
     */
    open fun constructCommandBuffer(command: String): ByteBuffer {
        val buffer = ByteBuffer.allocate(command.length + 3)
        val crc: ByteArray = if (command.contains("POP02")) {
            ByteBuffer.allocate(4).putInt(0x0000E20B).array()
        } else {
            ByteBuffer.allocate(4).putInt(Util.calculateCrc16(command.toByteArray())).array()
        }
        buffer.put(command.toByteArray())
        // putInt writes big-endian, so offsets 2 and 3 hold the low 16 bits, high byte first. The
        // buffer is returned unflipped, with its position at the end.
        buffer.put(crc, 2, 2)
        buffer.put(0x0D.toByte())
        return buffer

    }
}
