/*
 * Declares the contract for accepting an event whose fields are bound from the request body.
 */
package io.torrarex.probe.api

import io.torrarex.probe.api.dto.EventDto
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.RequestBody

interface EventController {

    fun postEvent(@RequestBody event: EventDto): ResponseEntity<Void>

}
