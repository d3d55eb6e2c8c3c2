package io.torrarex.probe.domain.service.model

/**
 * Carries a string payload and a topic that may be null.
 */
@Suppress("UNUSED")
class EventModel(val topic: String?, val payload: String)
