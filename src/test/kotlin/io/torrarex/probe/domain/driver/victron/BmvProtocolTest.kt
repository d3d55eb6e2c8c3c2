/*
 * BmvProtocol.parseValue turns a VE.Direct label and its raw text into a value paired with a
 * PointTypeDto. The label chooses the scale and the type, and text that is not numeric comes back
 * unchanged as STRING.
 */
package io.torrarex.probe.domain.driver.victron

import io.torrarex.probe.domain.service.dto.PointTypeDto
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BmvProtocolTest {

    @Test
    fun `scales ve direct values by their label and falls back to text`() {
        // Millivolt labels divide by 1000: 12590 becomes 12.59 and -100 becomes -0.1.
        assertEquals(12.59 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("V", "12590"))
        assertEquals(-0.1 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("I", "-100"))
        // SOC divides by 10, so 876 becomes 87.6.
        assertEquals(87.6 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("SOC", "876"))
        assertEquals(-12.345 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("H6", "-12345"))
        assertEquals(-2.25 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("CE", "-2250"))
        assertEquals(5.4 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("H3", "5400"))
        assertEquals(12.31 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("H15", "12310"))
        // H17 divides by 100, so 123 becomes 1.23.
        assertEquals(1.23 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("H17", "123"))
        // TTG stays a whole number, typed INT32.
        assertEquals(120 to PointTypeDto.INT32, BmvProtocol.parseValue("TTG", "120"))
        assertEquals("---" to PointTypeDto.STRING, BmvProtocol.parseValue("T", "---"))
        assertEquals("0x203" to PointTypeDto.STRING, BmvProtocol.parseValue("PID", "0x203"))
        // CS is not scaled but is still typed DECIMAL.
        assertEquals(3.0 to PointTypeDto.DECIMAL, BmvProtocol.parseValue("CS", "3"))
        // A label that normally scales falls back to text when its value is not numeric.
        assertEquals("OFF" to PointTypeDto.STRING, BmvProtocol.parseValue("V", "OFF"))
    }
}
