/*
 * HaMqttDiscoveryService picks Home Assistant discovery metadata for a point: device class, unit
 * and state class. It checks an exclusion list first, then name overrides, then the first matching
 * name pattern, and last the point type. Two companion helpers turn names into readable titles and
 * topic-safe parts.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.domain.service.dto.HaDiscoveryMetadata
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HaMqttDiscoveryRulesTest {

    private val discovery = HaMqttDiscoveryService(true, "homeassistant", "probe-1", null, null)

    private fun metadata(name: String, type: PointTypeDto = PointTypeDto.DECIMAL) = discovery.resolveMetadata(PointDto(name, 1, type))

    @Test
    fun `resolves metadata by exclusion, override, first pattern, then point type`() {
        // LoadVolts would match the voltage pattern, but it is excluded, so no metadata comes
        // back.
        assertNull(metadata("LoadVolts"))
        // An override wins before any pattern is tried.
        assertEquals(HaDiscoveryMetadata("battery", "%", "measurement"), metadata("BatterySocEstimate"))
        // The name matches both voltage and frequency, and the first pattern in order, voltage, is
        // used.
        assertEquals(HaDiscoveryMetadata("voltage", "V", "measurement"), metadata("OutputVoltageFrequency"))
        assertEquals(HaDiscoveryMetadata("current", "A", "measurement"), metadata("BatteryAmps"))
        assertEquals(HaDiscoveryMetadata("energy", "kWh", "total_increasing"), metadata("YieldTodayKWh"))
        // When no pattern matches, a DECIMAL point still gets a measurement state class with no
        // device class or unit.
        assertEquals(HaDiscoveryMetadata(null, null, "measurement"), metadata("ChargeCycles"))
        // STRING and BOOLEAN points with no match get no metadata.
        assertNull(metadata("InverterStatus", PointTypeDto.STRING))
        assertNull(metadata("Relay", PointTypeDto.BOOLEAN))
    }

    @Test
    fun `humanizes point names and sanitizes topic parts`() {
        assertEquals("Battery Soc Estimate", HaMqttDiscoveryService.humanize("BatterySocEstimate"))
        // A run of capitals stays one word, so MPPTVolts becomes "MPPT Volts".
        assertEquals("MPPT Volts", HaMqttDiscoveryService.humanize("MPPTVolts"))
        assertEquals("", HaMqttDiscoveryService.humanize(""))
        // Spaces, slashes and dots become underscores, and letter case is kept.
        assertEquals("inv_1_Grid_Power", HaMqttDiscoveryService.sanitizeForTopic("inv 1/Grid.Power"))
    }
}
