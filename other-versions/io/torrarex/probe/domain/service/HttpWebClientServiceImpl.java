/*
 * Sends a telemetry object as JSON to a configured server when enabled, using one shared
 * RestTemplate.
 */
package io.torrarex.probe.domain.service;

import io.torrarex.probe.domain.service.dto.TelemetryDto;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class HttpWebClientServiceImpl implements HttpWebClientService {

    private final String   serverUrl;
    private final Boolean  enabled;

    /**
     * Built once, when the object is created, with a default JSON Content-Type header applied to
     * every post.
     */
    RestTemplate client = new RestTemplateBuilder()
            .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .build();

    public HttpWebClientServiceImpl(@Value("${grit.web.client.serverUrl:https://telemetry.example/grit}") String serverUrl,
                                    @Value("${grit.web.client.enabled:false}") Boolean enabled
    ) {
        this.serverUrl = serverUrl;
        this.enabled   = enabled;
    }

    @Override
    public void publish(TelemetryDto telemetry) {
        if(!enabled){
            return;
        }

        // Call EndPoint
        String url = serverUrl + "/telemetry";
        HttpStatus statusCode = client.postForEntity(url, telemetry, Void.class).getStatusCode();
        log.debug("WebClient [{}] StatusCode=[{}]", url, statusCode.value());

        if ( !statusCode.is2xxSuccessful() ) {
            throw new RuntimeException( "WebClient Exception - Status: " + statusCode );
        }
    }
}
