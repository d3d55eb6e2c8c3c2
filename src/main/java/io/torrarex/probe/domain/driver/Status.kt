/*
 * Driver states; PollingDriver stores them as name strings, starting with STARTED.
 */
package io.torrarex.probe.domain.driver

enum class Status {
    STARTED,
    POLLING,
    DISABLED,
    ONLINE,
    TIMEOUT,
    OFFLINE,
    ERROR
}
