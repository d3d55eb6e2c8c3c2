/*
 * Abstract base for device drivers: subclasses implement init, process and validate, while the
 * base holds the device, its telemetry, a status string and a one-permit semaphore.
 */
package io.torrarex.probe.domain.driver

import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.TelemetryDto
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.domain.service.model.EventModel

import java.time.ZonedDateTime
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

abstract class PollingDriver(open val device: DeviceModel,
                             val telemetry: TelemetryDto = TelemetryDto(device.instanceId, device.name, MeasurementDto(0, 0, mutableListOf()))) {
    abstract var updated: ZonedDateTime
    open var status: String = Status.STARTED.toString()
    val semaphore: Semaphore = Semaphore(1)
    abstract fun init()
    abstract fun process()
    abstract fun validate()
    open fun destroy() {}
    @Throws(InterruptedException::class)
    fun acquire() : Boolean {
        // Waits up to 60 seconds for the only permit; false means none was taken, so release must
        // not follow.
        return semaphore.tryAcquire(1, 60, TimeUnit.SECONDS)
    }
    fun release() {
        semaphore.release()
    }

    open fun subscribeTopic(event: EventModel): Boolean {
        // Throws on a null topic; matches when the topic contains the device name or this
        // subclass's canonical name.
        val topic = event.topic!!
        return topic.contains(device.name) || topic.contains(this.javaClass.canonicalName)
    }
}
