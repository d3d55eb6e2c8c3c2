/*
 * Checks the Modbus-based drivers. The Growatt and TS-MPPT-60 tables turn numeric codes, passed as
 * strings, into labels, and codes outside the tables get a fallback. One test runs
 * GrowattModBusDriver end to end through ModbusRtuMaster, using a temporary file as the serial
 * port.
 */
package io.torrarex.probe.domain.driver

import io.torrarex.probe.domain.driver.growatt.GrowattModBusDriver
import io.torrarex.probe.domain.driver.growatt.GrowattProtocol
import io.torrarex.probe.domain.driver.morningstar.TsMppt60Protocol
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.modbus.rtu.master.ModbusRtuMaster
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class ModbusProtocolTest {

    @Test
    fun `maps growatt status and fault codes`() {
        assertEquals("NORMAL", GrowattProtocol.parseInverterStatus("1"))
        assertEquals("FAULT", GrowattProtocol.parseInverterStatus("3"))
        // Status 2 is not in the table, so it falls back to NA.
        assertEquals("NA", GrowattProtocol.parseInverterStatus("2"))
        assertEquals("Auto Test Failed", GrowattProtocol.parseFaultCode("24"))
        assertEquals("Module Overheat", GrowattProtocol.parseFaultCode("32"))
        // Code 33 has no label, so the asserted text is the "Error: ..." string instead of a name.
        assertEquals("Error: 9933", GrowattProtocol.parseFaultCode("33"))
    }

    @Test
    fun `reads a growatt register unsigned`() {
        // The port is a plain file: the request goes over its first 8 bytes, the reply follows them.
        val port = File.createTempFile("rtu", ".port").apply { deleteOnExit() }
        // The reply is unit 1, function 3, a byte count of 2 and data bytes 0x80 0x01, with
        // withCrc appending the checksum.
        port.writeBytes(ByteArray(8) + ModbusRtuMaster.withCrc(byteArrayOf(0x01, 0x03, 0x02, 0x80.toByte(), 0x01)))
        val driver = GrowattModBusDriver(DeviceModel().apply { name = "solar"; enabled = true; parameters["port"] = port.path })
        driver.init()
        // The register's high bit is set, so a signed read would give 0x8001 - 0x10000 = -32767.
        // The unsigned read keeps 32769.
        assertEquals(0x8001, driver.queryRegister(3))
    }

    @Test
    fun `maps ts-mppt-60 charge and led states`() {
        assertEquals("MPPT", TsMppt60Protocol.parseChargingStateDisplay("5"))
        // State 9 still maps but 10 gives UNKNOWN, while the LED table gives NA past 19, so the
        // two tables use different fallbacks.
        assertEquals("SLAVE", TsMppt60Protocol.parseChargingStateDisplay("9"))
        assertEquals("UNKNOWN", TsMppt60Protocol.parseChargingStateDisplay("10"))
        assertEquals("GREEN_LED", TsMppt60Protocol.parseLedStateDisplay("6"))
        assertEquals("G/Y/R_X2", TsMppt60Protocol.parseLedStateDisplay("19"))
        assertEquals("NA", TsMppt60Protocol.parseLedStateDisplay("20"))
    }
}
