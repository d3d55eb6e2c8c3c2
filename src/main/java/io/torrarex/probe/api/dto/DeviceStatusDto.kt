/*
 * Carries one device's status for the JSON response. Parameters and updated may be null, but
 * telemetry must always be present.
 */
package io.torrarex.probe.api.dto

import io.torrarex.probe.domain.service.dto.TelemetryDto
import io.torrarex.probe.domain.service.model.DeviceParametersModel
import java.time.ZonedDateTime

data class DeviceStatusDto(
    val deviceName: String,
    val driverClass: String,
    val status: String,
    val parameters: DeviceParametersModel?,
    val updated: ZonedDateTime?,
    val telemetry: TelemetryDto
)
