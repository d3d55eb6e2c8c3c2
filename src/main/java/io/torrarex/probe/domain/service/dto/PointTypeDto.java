/*
 * Lists five value kinds: text, 32- and 64-bit integers, decimal and boolean.
 */
package io.torrarex.probe.domain.service.dto;

public enum PointTypeDto {
    STRING,
    INT32,
    INT64,
    DECIMAL,
    BOOLEAN
}
