package io.torrarex.probe.api;

import io.torrarex.probe.api.dto.EventDto;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Contract for an endpoint that takes an event from the request body and answers with no body.
 */
public interface EventApiController {

    ResponseEntity<Void> postEvent(@RequestBody EventDto event);
}
