/*
 * Request body for queued events: a topic string and a raw payload string.
 */
package io.torrarex.probe.api.dto

data class EventDto(

    val topic: String,

    val payload: String

)
