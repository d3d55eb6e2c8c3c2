/*
 * Contract for publishing one TelemetryDto through an HTTP client.
 */
package io.torrarex.probe.domain.service;

import io.torrarex.probe.domain.service.dto.TelemetryDto;

public interface HttpWebClientService {

    public void publish(TelemetryDto telemetry);
}
