/*
 * Contract for a destination that receives each TelemetryDto.
 */
package io.torrarex.probe.domain.service;

import io.torrarex.probe.domain.service.dto.TelemetryDto;

public interface TelemetrySinkService {
    public void publish(TelemetryDto telemetry);
}
