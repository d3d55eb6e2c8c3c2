/*
 * Runs ModbusRtuMaster against a file standing in for the serial port. It checks that a read
 * request is framed with its CRC and that only the register bytes come back. Replies with a bad
 * CRC or an exception function code must raise IOException.
 */
package io.torrarex.probe.modbus.rtu.master

import com.digitalpetri.modbus.requests.ReadHoldingRegistersRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.io.IOException

/**
 * The port is a plain file: the master writes its 8-byte request over the first 8 bytes and reads
 * the reply that follows them.
 */
class ModbusRtuMasterTest {

    private val port = File.createTempFile("rtu", ".port").apply { deleteOnExit() }

    /**
     * Each call rewrites the port with eight zero bytes followed by the reply. It then builds a
     * new master and reads one holding register at address 0 from unit 1.
     */
    private fun send(reply: ByteArray): ByteArray {
        port.writeBytes(ByteArray(8) + reply)
        val master = ModbusRtuMaster(ModbusRtuMasterConfig.Builder(port.path).build())
        return master.sendRequest(ReadHoldingRegistersRequest(0, 1), 1).array()
    }

    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun `writes the request frame with its crc and returns the register bytes`() {
        // Only the data bytes 0x01 0x2C come back; the unit, function, byte count and CRC are
        // stripped.
        assertArrayEquals(bytes(0x01, 0x2C), send(ModbusRtuMaster.withCrc(bytes(0x01, 0x03, 0x02, 0x01, 0x2C))))
        // The first eight bytes hold the written request: unit 1, function 3, start 0, quantity 1,
        // then the CRC.
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x84, 0x0A), port.readBytes().copyOf(8))
    }

    @Test
    fun `rejects a reply with a bad crc and an exception reply`() {
        // Zeroed CRC bytes make the frame fail its check.
        assertThrows<IOException> { send(bytes(0x01, 0x03, 0x02, 0x01, 0x2C, 0x00, 0x00)) }
        // Function 0x83 is function 3 with the high bit set, which marks a Modbus exception reply;
        // its code, 2, appears in the message.
        val exception = assertThrows<IOException> { send(ModbusRtuMaster.withCrc(bytes(0x01, 0x83, 0x02))) }
        assertEquals("Modbus RTU: exception code [2] from unit [1]", exception.message)
    }
}
