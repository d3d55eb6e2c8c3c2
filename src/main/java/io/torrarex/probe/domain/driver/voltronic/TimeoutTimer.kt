/*
 * A timer task that, when it fires, interrupts the thread that created it, so the read that thread
 * waits on ends with an InterruptedException.
 */
package io.torrarex.probe.domain.driver.voltronic

import java.util.TimerTask

class TimeoutTimer(private val port: String, private val timeout: Long, val name: String) : TimerTask() {
    // An exception thrown here would only end the Timer's thread, never reach the waiting read.
    private val reader: Thread = Thread.currentThread()

    override fun run() {
        reader.interrupt()
    }
}
