/*
 * Interface for receiving events, with a per-event subscription check.
 */
package io.torrarex.probe.domain.service.model

@Suppress("UNUSED")
interface EventListener {
    fun subscribeTopic(event: EventModel): Boolean
    fun onEventReceived(event: EventModel)
}
