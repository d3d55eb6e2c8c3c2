/*
 * States a driver records as its status string through setStatus.
 */
package io.torrarex.probe.domain.driver;

public enum Status {
    STARTED,
    POLLING,
    DISABLED,
    ONLINE,
    OFFLINE,
    ERROR
}
