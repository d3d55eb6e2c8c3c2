package io.torrarex.probe.domain.service.model

import io.torrarex.probe.domain.service.dto.TelemetryDto
import java.time.ZonedDateTime

/**
 * Wraps telemetry with creation and update times and a deletion time that may be null.
 */
@Suppress("UNUSED")
class RecordModel(
    val id: String,
    val created: ZonedDateTime,
    val updated: ZonedDateTime,
    val deleted: ZonedDateTime?,
    val telemetry: TelemetryDto
)
