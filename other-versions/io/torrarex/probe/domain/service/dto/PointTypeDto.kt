/*
 * Lists the four value kinds that a PointDto can declare for its value.
 */
package io.torrarex.probe.domain.service.dto

@Suppress("UNUSED")
enum class PointTypeDto {
    STRING,
    INT32,
    INT64,
    DECIMAL
}
