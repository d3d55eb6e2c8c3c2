package io.torrarex.probe.domain.service.model;

import com.google.common.eventbus.Subscribe;

/**
 * The goal of EventListener interface is to handle events in a standardized way.
 */
public interface EventListener {

    /**
     * Specifies that this method is intended to handle events, using the event parameter
     * to handle the event.
     *
     * @param ev EventRequestModel The object representing the event.
     */
    @Subscribe
    void onEventReceived(EventRequestModel ev);
}
