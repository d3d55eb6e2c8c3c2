/*
 * A timer task that throws DriverTimeout when it fires, on the Timer's thread, naming the label,
 * port and milliseconds.
 */
package io.torrarex.probe.domain.driver.voltronic

import io.torrarex.probe.domain.driver.DriverTimeout

import java.util.TimerTask

class TimeoutTimer(private val port: String, private val timeout: Long, val name: String) : TimerTask() {
    override fun run() {
        throw DriverTimeout("${name} Timeout [${port}] [${timeout}ms]")
    }
}
