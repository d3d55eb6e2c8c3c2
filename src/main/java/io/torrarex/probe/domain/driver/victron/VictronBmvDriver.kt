/*
 * Reads text lines from the configured device file, splits each into a tab-separated key and
 * value, and turns recognised keys into points through BmvProtocol. Points are published as the
 * telemetry measurement while they are collected. Disabled devices are skipped. init must run
 * before process, because it sets the path that process opens.
 */
package io.torrarex.probe.domain.driver.victron

import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.driver.Status
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.domain.service.model.EventListener
import io.torrarex.probe.domain.service.model.EventModel

import java.io.File
import java.time.Instant
import java.time.ZonedDateTime
import java.util.LinkedList

import javax.annotation.PostConstruct

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
class VictronBmvDriver(
    override var device: DeviceModel
) : PollingDriver(device), EventListener {

    override var updated: ZonedDateTime = ZonedDateTime.now()
    val log: Logger = LoggerFactory.getLogger(javaClass)

    private var port = "/dev/ttyUSB0"

    @PostConstruct
    override fun init() {
        // A disabled device stops here, so its port keeps the default path.
        if (!device.enabled) {
            status = Status.DISABLED.toString()
            return
        }

        // The configured 'port' parameter replaces the default device path.
        port = device.parameters["port"].toString()
    }

    override fun validate() {}

    /**
     * Reads lines from the device file until four Checksum fields have been seen or the file
     * ends, publishing the collected points after every read.
     */
    override fun process() {

        if (!device.enabled)
            return

        val pollStart = Instant.now().toEpochMilli()
        val points: MutableList<PointDto> = mutableListOf()
        log.debug("VictronBmv: Acquiring file [$port] handle...")
        val handle = File(port)
        val reader = handle.bufferedReader()
        log.debug("VictronBmv: Acquired file [$port] handle")
        val fields = LinkedList<String>()
        var checksumCount = 0
        // The loop stops after the fourth Checksum key (checksumCount reaches 4), so one poll
        // reads four blocks.
        reader.use { while (checksumCount <= 3) {
            log.debug("VictronBmv: [$checksumCount] Reading...")
            try {
                reader.readLine()?.let {
                    if (it.isNotBlank()) {
                        log.debug("VictronBmv: [$checksumCount] Read - content=[$it]  len=[${it.length}]")
                        // Example content: V\t27440
                        val content = it.split(BmvProtocol.DELIMITER)
                        // Lines without a tab yield one element and are ignored.
                        if (content.count() > 1) {
                            val key = content[0]
                            val value = content[1]

                            // A Checksum field marks the end of a block
                            if (key == BmvProtocol.CHECKSUM)  {
                                log.debug("VictronBmv: [$checksumCount] Read Chunk")
                                checksumCount++
                            }

                            // Every key is recorded, even keys that produce no point.
                            fields.add(key)

                            val mappedLabel = BmvProtocol.mapLabel(key)
                            // Unmapped keys still count toward the Checksum total but add no
                            // point.
                            if (mappedLabel.isNullOrEmpty())
                                return@let

                            // The parsed pair supplies the second and third PointDto arguments,
                            // after the mapped label.
                            val pair = BmvProtocol.parseValue(key, value)
                            points.add(PointDto(mappedLabel, pair.first, pair.second))
                        }
                    }
                } ?: break
            } catch (ex: Exception) {
                log.error("VictronBmv - [$checksumCount] Poll Exception - {}", ex.message, ex)
                // An error ends the poll early, but the finally block below still publishes the
                // points gathered so far.
                return
            } finally {
                // This runs after every line and on an early return. Each time it replaces the
                // measurement with the current point list and the milliseconds elapsed since
                // pollStart.
                val pollStop = Instant.now().toEpochMilli()
                telemetry.measurement = MeasurementDto(pollStop - pollStart, Instant.now().toEpochMilli(), points)
            }
        } }
        log.debug("VictronBmv: Complete.")
    }

    override fun onEventReceived(event: EventModel) {
        TODO("not implemented")
    }
}
