/*
 * Publishes one MQTT discovery config per device point, in the Home Assistant topic layout, so a
 * consumer can create a sensor for each telemetry topic. ensureDiscovered is the entry point: it
 * returns early when disabled or already seen, resolves metadata, builds a JSON payload by hand
 * and sends it through MqttService.publishAbsolute. Metadata comes from a name exclusion list,
 * then exact-name overrides, then ordered regex patterns, then a fallback by point type. The
 * discoveredSensors set is shared across calls and remembers device/point keys, so later calls for
 * the same key return early.
 */
package io.torrarex.probe.domain.service;

import io.torrarex.probe.domain.service.dto.HaDiscoveryMetadata;
import io.torrarex.probe.domain.service.dto.PointDto;
import io.torrarex.probe.domain.service.dto.PointTypeDto;
import io.torrarex.probe.util.VersionHolder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HaMqttDiscoveryService {

    private final boolean enabled;
    private final String prefix;
    private final String instanceId;
    private final MqttService mqttService;
    private final VersionHolder versionHolder;
    /**
     * Keys are deviceName/pointName. The set holds both published points and points that resolved
     * to no metadata, so neither is resolved again. A concurrent key set allows calls from several
     * threads without external locking.
     */
    private final Set<String> discoveredSensors = ConcurrentHashMap.newKeySet();

    private static final Map<String, HaDiscoveryMetadata> EXPLICIT_OVERRIDES = new LinkedHashMap<>();
    /**
     * These names are checked first in resolveMetadata, so they never get a config even when a
     * pattern would match. For example, LoadVolts would otherwise match the voltage pattern.
     */
    private static final Set<String> EXCLUDED_POINTS = Set.of(
            "InputVoltageRange",
            "OutputSourcePriority",
            "ChargerSourcePriority",
            "BatteryType",
            "MachineType",
            "Topology",
            "OutputMode",
            "BatteryVoltsOffset",
            "EepromVersion",
            "SbuPriorityVersion",
            "AcChargeEnabled",
            "ChargingFloatMode",
            "ChargingStatus",
            "BatteryVoltageSteadyUnderCharge",
            "ConfigurationUpdated",
            "PowerSwitchState",
            "ParallelMaxNum",
            "LoadVolts"
    );

    /**
     * Insertion-ordered, so iteration follows the order of the puts below. Because matches() tests
     * the whole name and the voltage pattern comes first, OutputVoltageFrequency gets voltage, not
     * frequency.
     */
    private static final Map<Pattern, HaDiscoveryMetadata> PATTERN_MATCHERS = new LinkedHashMap<>();

    static {
        // Explicit overrides for known points
        EXPLICIT_OVERRIDES.put("BatterySocEstimate",         new HaDiscoveryMetadata("battery",     "%",   "measurement"));
        EXPLICIT_OVERRIDES.put("GridPower",                  new HaDiscoveryMetadata("power",       "W",   "measurement"));
        EXPLICIT_OVERRIDES.put("MpptPower",                  new HaDiscoveryMetadata("power",       "W",   "measurement"));
        EXPLICIT_OVERRIDES.put("MpptVolts",                  new HaDiscoveryMetadata("voltage",     "V",   "measurement"));
        EXPLICIT_OVERRIDES.put("BatteryChargeAh",            new HaDiscoveryMetadata(null,          "Ah",  "measurement"));
        EXPLICIT_OVERRIDES.put("BatteryCapacityAh",          new HaDiscoveryMetadata(null,          "Ah",  "measurement"));
        EXPLICIT_OVERRIDES.put("TimeRemainingMinutes",       new HaDiscoveryMetadata("duration",    "min", "measurement"));
        EXPLICIT_OVERRIDES.put("BatteryDepthOfDischarge",    new HaDiscoveryMetadata(null,          "%",   "measurement"));
        EXPLICIT_OVERRIDES.put("MaxPowerTodayWatts",         new HaDiscoveryMetadata("power",       "W",   "measurement"));
        EXPLICIT_OVERRIDES.put("PvPowerBalance",             new HaDiscoveryMetadata("power",       "W",   "measurement"));

        // Ordered pattern matchers (first match wins)
        PATTERN_MATCHERS.put(Pattern.compile(".*Volt(s|age).*"),       new HaDiscoveryMetadata("voltage",     "V",    "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*(Current|Amps)$"),     new HaDiscoveryMetadata("current",     "A",    "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*Power(Real)?$"),       new HaDiscoveryMetadata("power",       "W",    "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*Temp(erature)?$"),     new HaDiscoveryMetadata("temperature", "°C",   "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*(SoC|StateOfCharge)$"),new HaDiscoveryMetadata("battery",     "%",    "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*Frequency$"),          new HaDiscoveryMetadata("frequency",   "Hz",   "measurement"));
        PATTERN_MATCHERS.put(Pattern.compile(".*(Energy|KWh)$"),       new HaDiscoveryMetadata("energy",      "kWh",  "total_increasing"));
        PATTERN_MATCHERS.put(Pattern.compile(".*Percent$"),            new HaDiscoveryMetadata(null,          "%",    "measurement"));
    }

    /**
     * The defaults leave discovery off, use homeassistant as the topic prefix, and use INVALID as
     * the instance id, which then appears in node ids, unique ids and device identifiers.
     */
    public HaMqttDiscoveryService(
            @Value("${grit.mqtt.discovery.enabled:false}") boolean enabled,
            @Value("${grit.mqtt.discovery.prefix:homeassistant}") String prefix,
            @Value("${grit.instanceId:INVALID}") String instanceId,
            @Autowired MqttService mqttService,
            @Autowired VersionHolder versionHolder
    ) {
        this.enabled = enabled;
        this.prefix = prefix;
        this.instanceId = instanceId;
        this.mqttService = mqttService;
        this.versionHolder = versionHolder;
    }

    /**
     * A null metadata result is recorded at once. A failed publish is only logged and not
     * recorded, so the next call for that point tries again.
     */
    public void ensureDiscovered(String deviceName, PointDto point) {
        if (!enabled) return;

        String sensorKey = deviceName + "/" + point.getName();
        if (discoveredSensors.contains(sensorKey)) return;

        HaDiscoveryMetadata metadata = resolveMetadata(point);
        if (metadata == null) {
            discoveredSensors.add(sensorKey);
            return;
        }

        try {
            publishDiscovery(deviceName, point.getName(), metadata);
            discoveredSensors.add(sensorKey);
        } catch (Exception e) {
            log.error("HA Discovery publish failed for {}/{}: {}", deviceName, point.getName(), e.getMessage());
        }
    }

    /**
     * Resolution order is: excluded name gives null, then an exact override, then the first
     * matching pattern, then the point type. STRING and BOOLEAN points give null, and any other
     * type gets a plain measurement with no device class or unit. For example, ChargeCurrent
     * matches the current pattern and gets A, while an unmatched numeric point gets measurement
     * only.
     */
    HaDiscoveryMetadata resolveMetadata(PointDto point) {
        if (EXCLUDED_POINTS.contains(point.getName())) {
            return null;
        }

        HaDiscoveryMetadata explicit = EXPLICIT_OVERRIDES.get(point.getName());
        if (explicit != null) {
            return explicit;
        }

        for (Map.Entry<Pattern, HaDiscoveryMetadata> entry : PATTERN_MATCHERS.entrySet()) {
            if (entry.getKey().matcher(point.getName()).matches()) {
                return entry.getValue();
            }
        }

        if (point.getType() == PointTypeDto.STRING || point.getType() == PointTypeDto.BOOLEAN) {
            return null;
        }

        return new HaDiscoveryMetadata(null, null, "measurement");
    }

    /**
     * For instance id probe-1, device inv1 and point GridPower with the default prefix, the config
     * topic is homeassistant/sensor/probe-1/inv1_GridPower/config and the unique id is
     * probe-1_inv1_GridPower. Only the config-topic parts are sanitized. The state topic appends
     * the raw names straight onto getTopicBase(), so any separator must come from the topic base
     * itself.
     */
    private void publishDiscovery(String deviceName, String pointName, HaDiscoveryMetadata metadata) {
        String topicBase = mqttService.getTopicBase();
        String objectId = sanitizeForTopic(deviceName + "_" + pointName);
        String nodeId = sanitizeForTopic(instanceId);
        String configTopic = prefix + "/sensor/" + nodeId + "/" + objectId + "/config";
        String stateTopic = topicBase + deviceName + "/telemetry/" + pointName;
        String uniqueId = instanceId + "_" + deviceName + "_" + pointName;

        String payload = buildDiscoveryPayload(uniqueId, deviceName, pointName, stateTopic, metadata);
        mqttService.publishAbsolute(configTopic, payload);
        log.info("HA Discovery: published config for {}/{}", deviceName, pointName);
    }

    /**
     * Optional keys are left out when the metadata value is null rather than sent as JSON null.
     * The nested device block groups every point of one device under the identifier
     * instanceId_deviceName.
     */
    private String buildDiscoveryPayload(String uniqueId, String deviceName, String pointName,
                                          String stateTopic, HaDiscoveryMetadata metadata) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"unique_id\":\"").append(escapeJson(uniqueId)).append("\"");
        sb.append(",\"name\":\"").append(escapeJson(deviceName + " " + humanize(pointName))).append("\"");
        sb.append(",\"state_topic\":\"").append(escapeJson(stateTopic)).append("\"");

        if (metadata.getDeviceClass() != null) {
            sb.append(",\"device_class\":\"").append(escapeJson(metadata.getDeviceClass())).append("\"");
        }
        if (metadata.getUnitOfMeasurement() != null) {
            sb.append(",\"unit_of_measurement\":\"").append(escapeJson(metadata.getUnitOfMeasurement())).append("\"");
        }
        if (metadata.getStateClass() != null) {
            sb.append(",\"state_class\":\"").append(escapeJson(metadata.getStateClass())).append("\"");
        }

        sb.append(",\"device\":{");
        sb.append("\"identifiers\":[\"").append(escapeJson(instanceId + "_" + deviceName)).append("\"]");
        sb.append(",\"name\":\"").append(escapeJson(deviceName)).append("\"");
        sb.append(",\"manufacturer\":\"GRIT Labs\"");
        sb.append(",\"model\":\"Probe\"");
        sb.append(",\"sw_version\":\"").append(escapeJson(versionHolder.getVersion())).append("\"");
        sb.append("}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * First inserts a space at each lower-to-upper boundary, then splits an acronym from the word
     * after it. BatterySocEstimate becomes Battery Soc Estimate, and MPPTVolts becomes MPPT Volts.
     * Null and empty input is returned unchanged.
     */
    static String humanize(String camelCase) {
        if (camelCase == null || camelCase.isEmpty()) return camelCase;
        String result = camelCase.replaceAll("([a-z])([A-Z])", "$1 $2");
        result = result.replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2");
        return result;
    }

    /**
     * Replaces every character other than letters, digits, underscore and hyphen with an
     * underscore. For example, inv 1/Grid.Power becomes inv_1_Grid_Power, so a name cannot add
     * topic levels.
     */
    static String sanitizeForTopic(String input) {
        return input.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash just added for each quote. Null becomes an empty string.
     */
    static String escapeJson(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Package-private, and returns the live set itself, not a copy.
     */
    Set<String> getDiscoveredSensors() {
        return discoveredSensors;
    }
}
