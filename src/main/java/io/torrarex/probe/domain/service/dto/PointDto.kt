/*
 * Pairs a name with a value of type Any and a PointTypeDto tag, and nothing checks that the two
 * agree.
 */
package io.torrarex.probe.domain.service.dto

@Suppress("UNUSED")
data class PointDto(
    val name: String,
    val value: Any,
    val type: PointTypeDto
)
