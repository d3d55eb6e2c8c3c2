/*
 * Accepts JSON events on POST /event/queue and passes their topic and payload to
 * EventDispatcherService.
 */
package io.torrarex.probe.api

import io.torrarex.probe.api.dto.EventDto
import io.torrarex.probe.domain.service.EventDispatcherService
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
class EventControllerImpl(
    val eventService: EventDispatcherService
) : EventController {

    override @PostMapping("/event/queue", consumes = ["application/json"]) fun postEvent(@RequestBody event: EventDto): ResponseEntity<Void> {
        eventService.dispatch(event.topic, event.payload)
        // A 202 with an empty body is returned only if dispatch returns without throwing, and it
        // reports no result of the dispatch.
        return ResponseEntity.accepted().build();
    }

}
