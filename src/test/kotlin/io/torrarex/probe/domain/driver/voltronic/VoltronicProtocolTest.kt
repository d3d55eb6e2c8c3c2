/*
 * Checks the Voltronic serial protocol. Response classes split a reply that starts with "(" into
 * space-separated fields and derive extra values from them. Requests are framed as ASCII plus two
 * CRC bytes and a carriage return. A TimeoutTimer interrupts the thread that is waiting.
 */
package io.torrarex.probe.domain.driver.voltronic

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Timer

class VoltronicProtocolTest {

    /**
     * Builds a reply as "(" followed by the fields joined by spaces, then two trailing bytes where
     * a reply's checksum sits.
     */
    private fun reply(vararg fields: String) = ("(" + fields.joinToString(" ")).toByteArray() + byteArrayOf(0x12, 0x34)

    /**
     * This gives 21 fields, with the charge current at index 9 and the discharge current at index
     * 15. The !! fails the test if parsing yields no data.
     */
    private fun qpigs(chargeCurrent: String, dischargeCurrent: String) = QpigsCommandResponse(reply(
        "230.0", "50.0", "229.0", "49.9", "0935", "0850", "018", "390", "52.00", chargeCurrent, "095", "0038",
        "05.0", "120.0", "00.00", dischargeCurrent, "00010110", "00", "00", "00600", "010")).data!!

    @Test
    fun `decodes a qpigs reply and derives battery current, battery power and grid power`() {
        val charging = qpigs("010", "00000")
        assertEquals(230.0, charging.gridVoltage)
        assertEquals(49.9, charging.loadFrequency)
        assertEquals(120.0, charging.mpptVoltage1)
        assertEquals(600.0, charging.mpptPower1)
        // These three flags come from single characters of the bit field 00010110.
        assertEquals("1", charging.chargingStatus)
        assertEquals("0", charging.acChargeEnabled)
        assertEquals("0", charging.chargingFloatMode)
        // Battery current is charge minus discharge, 10 - 0 = 10, and battery power is 52.00 V ×
        // 10 A = 520.
        assertEquals(10.0, charging.batteryCurrent)
        assertEquals(520.0, charging.batteryPower)
        // The asserted 1370 equals the 850 W load active power plus the 520 W going into the
        // battery.
        assertEquals(1370.0, charging.gridPower)

        val discharging = qpigs("000", "00012")
        // Discharging gives 0 - 12 = -12 A and 52 × -12 = -624 W, and grid power is asserted as 0.
        assertEquals(-12.0, discharging.batteryCurrent)
        assertEquals(-624.0, discharging.batteryPower)
        assertEquals(0.0, discharging.gridPower)

        // An empty reply yields null data rather than an exception, while a reply with too few
        // fields throws.
        assertNull(QpigsCommandResponse(ByteArray(0)).data)
        assertThrows<VoltronicException> { QpigsCommandResponse(reply("230.0", "50.0")) }
    }

    @Test
    fun `decodes qmod modes with the first matching letter`() {
        // "(PB" holds both P and B but decodes as Power On, so P is tried before B. An empty reply
        // gives Unknown.
        mapOf("(PB" to "Power On Mode", "(S" to "Standby Mode", "(L" to "Line Mode", "(B" to "Battery Mode",
            "(F" to "Fault Mode", "(H" to "Power Saving Mode", "" to "Unknown").forEach { (reply, mode) ->
            assertEquals(mode, QmodCommandResponse(reply.toByteArray()).mode, reply)
        }
        // The checksum of "(H" is 'F' 0x83.
        assertEquals("Power Saving Mode", QmodCommandResponse("(H".toByteArray() + byteArrayOf(0x46, 0x83.toByte())).mode)
    }

    @Test
    fun `a timeout timer interrupts the thread that waits`() {
        // The daemon timer fires the task after 100 ms and interrupts this thread while it sleeps.
        // Being a daemon, the timer cannot keep the JVM alive.
        Timer(true).schedule(TimeoutTimer("/dev/hidraw0", 100, "QPIGS"), 100)
        assertThrows<InterruptedException> { Thread.sleep(5000) }
    }

    @Test
    fun `frames a command with its crc and a carriage return`() {
        // Each frame is the command's ASCII bytes, two CRC bytes and 0x0D. Anonymous commands are
        // framed the same way.
        assertArrayEquals("QPIGS".toByteArray() + byteArrayOf(0xB7.toByte(), 0xA9.toByte(), 0x0D),
            QpigsCommandRequest().toByteBuffer().array())
        assertArrayEquals("POP02".toByteArray() + byteArrayOf(0xE2.toByte(), 0x0B, 0x0D),
            AnonymousCommandRequest("POP02").toByteBuffer().array())
    }

    @Test
    fun `decodes a qpiri rating reply`() {
        val qpiri = QpiriCommandResponse(reply("230.0", "21.7", "230.0", "50.0", "21.7", "5000", "4000", "48.0",
            "46.0", "42.0", "56.4", "54.0", "2", "030", "060", "0", "1", "2", "9", "01", "0", "0", "1", "0", "000")).data!!
        // Numeric fields come back as Int or Double with leading zeros dropped, so "030" becomes
        // 30. Mode fields stay strings.
        assertEquals(5000, qpiri.loadOutputRatingApparentPower)
        assertEquals(56.4, qpiri.batteryBulkVoltage)
        assertEquals("2", qpiri.batteryType)
        assertEquals(30, qpiri.gridChargingCurrentMax)
        assertEquals("1", qpiri.outputSourcePriority)
        assertEquals(9, qpiri.parallelMaxNum)
        assertEquals("0", qpiri.pvPowerBalance)
        assertThrows<VoltronicException> { QpiriCommandResponse(reply("230.0", "21.7")) }
    }
}
