package io.torrarex.probe.api;

import io.torrarex.probe.api.dto.DeviceStatusDto;

import java.util.LinkedList;

import org.springframework.http.ResponseEntity;

/**
 * Contract for an endpoint that returns device statuses as an ordered list in an HTTP response.
 */
public interface DeviceApiController {

    ResponseEntity<LinkedList<DeviceStatusDto>> getStatus();
}
