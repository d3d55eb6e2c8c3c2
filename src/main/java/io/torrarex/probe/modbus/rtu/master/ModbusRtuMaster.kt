package io.torrarex.probe.modbus.rtu.master

import com.digitalpetri.modbus.requests.ModbusRequest
import com.digitalpetri.modbus.requests.ReadHoldingRegistersRequest

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Modbus RTU master over a serial device file. Each request opens the port, writes the frame
 * (unit id, PDU, CRC-16/Modbus low byte first), reads and checks the reply, and closes the port.
 */
class ModbusRtuMaster(private val config: ModbusRtuMasterConfig) {

    /**
     * Returns the register bytes of a Read Holding Registers reply.
     */
    fun sendRequest(request: ModbusRequest, unitId: Byte): ByteBuffer {
        val read = request as ReadHoldingRegistersRequest
        val frame = withCrc(ByteBuffer.allocate(6).put(unitId).put(read.functionCode.code.toByte())
                .putShort(read.address.toShort()).putShort(read.quantity.toShort()).array())

        RandomAccessFile(config.port, "rw").use { file ->
            file.write(frame)
            val head = ByteArray(3)
            file.readFully(head)
            // An exception reply sets the top bit of the function code and carries one code byte.
            val exception = head[1].toInt() and 0x80 != 0
            val reply = head + ByteArray(if (exception) 2 else (head[2].toInt() and 0xff) + 2).also { file.readFully(it) }
            if (!withCrc(reply.copyOf(reply.size - 2)).contentEquals(reply)) {
                throw IOException("Modbus RTU: invalid CRC in reply from unit [$unitId]")
            }
            if (exception) {
                throw IOException("Modbus RTU: exception code [${head[2]}] from unit [$unitId]")
            }
            return ByteBuffer.wrap(reply.copyOfRange(3, reply.size - 2))
        }
    }

    companion object {
        /**
         * Appends the CRC-16/Modbus of the given bytes, low byte first.
         */
        fun withCrc(data: ByteArray): ByteArray {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xff)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return data + byteArrayOf(crc.toByte(), (crc ushr 8).toByte())
        }
    }
}
