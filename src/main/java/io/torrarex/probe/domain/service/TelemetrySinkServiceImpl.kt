/*
 * Fans each telemetry message out to three sinks, each as its own task on a cached thread pool: an
 * MQTT topic, an HTTP client, and Home Assistant, with optional per-point MQTT topics. publish
 * returns once the tasks are submitted. When the MQTT or HTTP task fails, the telemetry is stored
 * through the repository as JSON. A scheduled readBuffer pass loads up to 1000 stored records,
 * hands each back to publish and deletes it. The enableBuffer flag gates both storing and replay.
 */
package io.torrarex.probe.domain.service

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.torrarex.probe.domain.repository.RecordRepository
import io.torrarex.probe.domain.repository.entity.RecordEntity
import io.torrarex.probe.domain.service.dto.TelemetryDto
import io.torrarex.probe.domain.service.model.RecordModel

import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.Executors
import java.util.stream.Collectors

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.scheduling.concurrent.CustomizableThreadFactory
import org.springframework.stereotype.Service
import org.springframework.web.client.ResourceAccessException

@Service
class TelemetrySinkServiceImpl(
        @Autowired val mqttService: MqttService,
        @Autowired val httpWebClient: HttpWebClientServiceImpl,
        @Value("\${grit.instanceId:INVALID}")
        var instanceId: String,
        @Value("\${grit.buffer.enabled:true}")
        var enableBuffer:Boolean,
        @Autowired val repository: RecordRepository,
        @Autowired val haMqttDiscoveryService: HaMqttDiscoveryService

) : TelemetrySinkService {

    // Package-private in Java, so it is injected here rather than in the public constructor.
    @Autowired
    private lateinit var homeAssistantSinkService: HomeAssistantSinkService

    private val log = LoggerFactory.getLogger(this.javaClass)
    /**
     * The pool creates threads as needed, named with the "sink-" prefix; each publish call submits
     * three tasks to it.
     */
    private val executor = Executors.newCachedThreadPool(CustomizableThreadFactory("sink-"))

    override fun publish(telemetry: TelemetryDto) {
        log.debug("TelemetrySink Publish")
        // Each sink that fails keeps the telemetry under this one id, so it is buffered once.
        val recordId = UUID.randomUUID().toString()
        executor.submit {
            try {
                // The whole DTO goes as JSON to "<name>/telemetry", using a new ObjectMapper on
                // each call.
                mqttService.publish("${telemetry.name}/telemetry", jacksonObjectMapper().writeValueAsString(telemetry))
            }
            catch(e: Exception) {
                log.error("MQTT Sink Exception: ${e.message}", e)
                // Created and updated are both set to now and deleted is null, so a buffered
                // record starts unmodified.
                persist(listOf(RecordModel(recordId, ZonedDateTime.now(), ZonedDateTime.now(), null, telemetry)))
            }
        }
        executor.submit {
            try {
                httpWebClient.publish(telemetry)
            }
            catch(e:ResourceAccessException) {
                // ResourceAccessException is a RuntimeException, so both branches store the
                // record; this one only matches first.
                log.error("Web Sink Exception: ${e.message}")
                persist(listOf(RecordModel(recordId, ZonedDateTime.now(), ZonedDateTime.now(), null, telemetry)))
            }
            catch(e:RuntimeException) {
                log.error("Web Sink Exception: ${e.message}")
                persist(listOf(RecordModel(recordId, ZonedDateTime.now(), ZonedDateTime.now(), null, telemetry)))
            }
        }
        executor.submit {
            // Points are flattened to a name-to-value map; with duplicate names the last point's
            // value wins.
            homeAssistantSinkService.publish(telemetry.name, telemetry.measurement.points.associate { it.name to it.value })
            telemetry.measurement.points.forEach {
                // The flag is checked for each point, so disabling discovery also stops the
                // per-point topics.
                if (haMqttDiscoveryService.isEnabled) {
                    haMqttDiscoveryService.ensureDiscovered(telemetry.name, it)
                    mqttService.publish("${telemetry.name}/telemetry/${it.name}", it.value.toString())
                }
            }
        }

        log.debug("TelemetrySink Publish Complete")

    }

    /**
     * The first run is 30 s after startup, and each later run starts 60 s after the previous one
     * ends.
     */
    @Scheduled(initialDelay = 30000, fixedDelay = 60000)
    fun readBuffer() {
        if(!enableBuffer)
            return
        try {
            val records = read()
            if(records.isEmpty())
                return

            // publish only submits tasks, so each record is deleted before its sinks finish. A
            // sink that fails again stores the telemetry under the fresh id that publish draws. If
            // a call throws, the loop stops and the remaining records wait for the next pass.
            records.forEach {
                publish(it.telemetry)
                purge(it.id)
            }
        }
        catch(e: Exception) {
            log.warn("Read Exception  (Buffer) - ${e.message}", e)
        }
    }

    private fun purge(id: String) {
        repository.deleteById(id)
        log.debug("Deleted Record [${id}]")
    }

    private fun read(): MutableList<RecordModel> {
        val records = mutableListOf<RecordModel>()
        // Every row is parsed before the limit is applied. One unparsable row makes read throw,
        // and readBuffer then replays nothing that pass.
        repository.findAll().forEach {
            records.add(RecordModel(it.id, it.created, it.updated, it.deleted,
                    jacksonObjectMapper().readValue(it.telemetry, TelemetryDto::class.java)))
        }

        // At most 1000 records are replayed per scheduled pass.
        return records.stream().limit(1000).collect(Collectors.toList())
    }

    // One at a time: two sinks that fail together store the same record.
    @Synchronized
    private fun persist(records: List<RecordModel>) {
        if(!enableBuffer)
            return

        val destination = records.map{
            // The telemetry is written with toJson() and read back with Jackson in read(), so the
            // two formats must agree.
            RecordEntity(it.id, it.created, it.updated, it.deleted, it.telemetry.toJson())
        }
        repository.saveAll(destination)
    }
}
