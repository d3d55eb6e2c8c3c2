/*
 * Pushes each entry of a device's point map to an HTTP state endpoint as one JSON POST,
 * authenticated with a bearer token. It is disabled by default. Failures are logged per point and
 * never stop the loop or reach the caller.
 */
package io.torrarex.probe.domain.service;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class HomeAssistantSinkService {

    private final boolean enabled;
    private final String url;
    private final String bearerToken;
    private final String sensorPrefix;

    public HomeAssistantSinkService(
            @Value("${grit.homeAssistant.enabled:false}") boolean enabled,
            @Value("${grit.homeAssistant.url:}") String url,
            @Value("${grit.homeAssistant.bearerToken:}") String bearerToken,
            @Value("${grit.homeAssistant.sensorPrefix:sensor}") String sensorPrefix) {
        this.enabled = enabled;
        this.url = url;
        this.bearerToken = bearerToken;
        this.sensorPrefix = sensorPrefix;
    }

    /**
     * Each key becomes sensorPrefix.deviceName_key, appended straight onto url. For example,
     * prefix sensor, device inv1 and key GridPower give sensor.inv1_GridPower. An empty map sends
     * nothing.
     */
    public void publish(String deviceName, Map<String, Object> pointMap) {
        if (!enabled) return;

        for (Map.Entry<String, Object> entry : pointMap.entrySet()) {
            String sensorId = sensorPrefix + "." + deviceName + "_" + entry.getKey();
            String stateUrl = url + sensorId;
            String body;

            // Only Number values carry the measurement state_class attribute. Other values send
            // just their toString text as the state, with backslashes and quotes escaped.
            if (entry.getValue() instanceof Number) {
                body = "{\"state\": \"" + entry.getValue() + "\", \"attributes\": {\"state_class\": \"measurement\"}}";
            } else {
                body = "{\"state\": \"" + HaMqttDiscoveryService.escapeJson(String.valueOf(entry.getValue())) + "\"}";
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(stateUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Five-second connect and read limits cap how long one unreachable endpoint can
                // hold up the remaining points.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }

                // Reading the response code completes the request. Non-2xx codes are only logged
                // as warnings, not thrown.
                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    log.debug("HA publish OK: {} = {}", sensorId, entry.getValue());
                } else {
                    log.warn("HA publish failed: {} returned {}", sensorId, responseCode);
                }

                connection.disconnect();
            } catch (Exception e) {
                log.warn("HA publish error for {}: {}", sensorId, e.getMessage());
            }
        }
    }
}
