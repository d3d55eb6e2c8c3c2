/*
 * Wraps one measurement with an instance id and a name, and serializes the whole object to JSON
 * with Jackson.
 */
package io.torrarex.probe.domain.service.dto

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

@Suppress("UNUSED")
data class TelemetryDto(
    val instanceId: String,
    val name: String,
    var measurement: MeasurementDto) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, but Jackson still serializes
     * it.
     */
    val additionalData = LinkedHashMap<String, Any>()

    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
