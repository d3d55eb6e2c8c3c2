/*
 * Contract for dispatching an event: an MQTT or REST topic and its payload.
 */
package io.torrarex.probe.domain.service;

public interface EventDispatcherService {
    public void dispatch(String topic, String payload);
}
