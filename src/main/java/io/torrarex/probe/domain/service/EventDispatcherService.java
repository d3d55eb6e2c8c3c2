/*
 * Contract for dispatching a named event tagged with a hostname.
 */
package io.torrarex.probe.domain.service;

public interface EventDispatcherService {
    public void dispatch(String eventName, String hostname);
}
