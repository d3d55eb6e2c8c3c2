/*
 * Groups a list of named points with a timestamp and a millisecond time delta.
 */
package io.torrarex.probe.domain.service.dto

@Suppress("UNUSED")
data class MeasurementDto(
    val timeDeltaMillis: Long,
    val timestamp: Long,
    val points: List<PointDto>
)
