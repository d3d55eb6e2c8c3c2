/*
 * Sends telemetry as JSON to the configured server when the enabled flag is true, and otherwise
 * does nothing. A RestTemplate is built once at construction with a JSON Content-Type default
 * header. Each publish call posts to the server URL plus "/telemetry", logs the status and throws
 * if it is not 2xx.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.domain.service.dto.TelemetryDto
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.stereotype.Component
import org.springframework.web.client.RestTemplate

@Component
open class HttpWebClientServiceImpl(
        @Value("\${grit.web.client.serverUrl:https://probe-server.example/grit}") private val serverUrl: String,
        @Value("\${grit.web.client.enabled:false}") val enabled: Boolean) : HttpWebClientService {

    val log: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Built in init below rather than at declaration, so every request carries the JSON
     * Content-Type header.
     */
    var client: RestTemplate

    init {
        client = RestTemplateBuilder()
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build()
    }

    override fun publish(telemetry: TelemetryDto) {

        if (!enabled) {
            return;
        }

        val url = "$serverUrl/telemetry";
        val responseEntity = client.postForEntity(url, telemetry, Void::class.java)
        val status = responseEntity.statusCode

        log.debug("WebClient [${url}] StatusCode=[${status.value()}]")

        // RestTemplate's default error handler normally raises 4xx and 5xx itself, so this check
        // mostly catches other non-2xx codes such as 3xx.
        if (!status.is2xxSuccessful) {
            throw RuntimeException("WebClient Exception - Status: $status")
        }

    }
}
