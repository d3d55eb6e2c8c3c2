package io.torrarex.probe.domain.service.model

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.ZonedDateTime

/**
 * Holds heartbeat data: host, version, instance id and two timestamps. toString renders it as
 * JSON.
 */
@Suppress("UNUSED")
class HeartbeatModel {
    /**
     * Both startTime and dateTime are epoch milliseconds, taken when the object is built.
     */
    var startTime = ZonedDateTime.now().toInstant().toEpochMilli()
    lateinit var hostname: String
    lateinit var version: String
    var dateTime = ZonedDateTime.now().toInstant().toEpochMilli()
    lateinit var instanceId: String

    /**
     * Fails if hostname, version or instanceId are still unset, because their getters throw.
     */
    override fun toString(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
