/*
 * Contract for sending one telemetry record to a destination.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.domain.service.dto.TelemetryDto

interface TelemetrySinkService {
   fun publish(telemetry: TelemetryDto);
}
