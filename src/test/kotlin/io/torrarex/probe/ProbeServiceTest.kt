/*
 * Starts the whole service on a random web port with settings injected before the context is
 * built. An in-process MQTT broker and python scripts from stubs/ are started first, and nine
 * devices are registered, two of them disabled. The tests then check each driver's points through
 * the REST status endpoint, event delivery over REST and MQTT, discovery messages, the HTTP sinks
 * and the buffer database. All tests share one context and the scripts' log files. The buffer test
 * is ordered last because it stops the broker and the HTTP script and then restarts both.
 */
package io.torrarex.probe

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.torrarex.probe.domain.driver.voltronic.entity.CoulombEntity
import io.torrarex.probe.domain.repository.CoulombRepository
import io.torrarex.probe.domain.repository.RecordRepository
import io.torrarex.probe.domain.service.TelemetrySinkServiceImpl
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import io.torrarex.probe.domain.service.dto.TelemetryDto
import org.fusesource.mqtt.client.MQTT
import org.fusesource.mqtt.client.QoS
import org.fusesource.mqtt.client.Topic
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * The whole service, started from the shipped settings plus a device of every driver, each against
 * its stand-in from stubs/, with every sink enabled.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ProbeServiceTest {

    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var telemetrySink: TelemetrySinkServiceImpl

    @Autowired
    lateinit var records: RecordRepository

    @Autowired
    lateinit var coulombs: CoulombRepository

    companion object {
        /**
         * Holds the device files that the scripts create, each script's log and the recorded block
         * read by battery-log.
         */
        private val dir = Files.createTempDirectory("probe").toFile()
        /**
         * Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
         * broker or a script can bind it.
         */
        private val mqttPort = freePort()
        private val modbusPort = freePort()
        private val httpPort = freePort()
        /**
         * Kept by name so that a single script can be stopped and started again.
         */
        private val stubs = mutableMapOf<String, Process>()
        /**
         * A var, because the buffer test replaces the stopped server with a new one before
         * starting it again.
         */
        private var broker = Server()

        private fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * Persistence is off, so a restarted broker starts with no sessions or retained messages.
         */
        fun startBroker() = broker.startServer(MemoryConfig(Properties().apply {
            put("host", "127.0.0.1"); put("port", "$mqttPort"); put("persistence_enabled", "false")
        }))

        /**
         * Standard error is merged into dir/name.log; tests read these logs to see which commands
         * reached which device.
         */
        fun start(name: String, script: String, vararg args: String) {
            stubs[name] = ProcessBuilder("python3", "stubs/$script.py", *args)
                .redirectErrorStream(true).redirectOutput(File(dir, "$name.log")).start()
        }

        fun log(name: String) = File(dir, "$name.log").readText()

        /**
         * Checks every 100 ms, seconds * 10 times, and a check that throws counts as false; with
         * the default of 30 that gives 300 tries, about 30 s plus the time the checks take.
         */
        fun await(what: String, seconds: Int = 30, check: () -> Boolean) {
            repeat(seconds * 10) {
                if (runCatching(check).getOrDefault(false)) return
                Thread.sleep(100)
            }
            throw AssertionError("timed out waiting for $what")
        }

        /**
         * True only when a TCP connection to the port succeeds.
         */
        fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Runs while the context is being prepared, so the broker and scripts come up before
            // any bean reads these properties.
            startBroker()
            // A recorded VE.Direct block, read to its end
            File(dir, "recorded-bmv").writeText("\r\nV\t12590\r\nI\t-100\r\nChecksum\t\u0001")
            start("inverter-a", "voltronic", "$dir/inverter-a")
            start("inverter-b", "voltronic", "$dir/inverter-b")
            start("bmv", "bmv", "$dir/bmv")
            start("growatt", "growatt", "$dir/growatt")
            start("tsmppt60", "tsmppt60", "$modbusPort")
            start("http", "http_server", "$httpPort")
            // The scripts show they are ready by creating their device files or by listening on
            // their TCP ports.
            await("the stand-ins") {
                listOf("inverter-a", "inverter-b", "bmv", "growatt").all { File(dir, it).exists() } &&
                        listening(modbusPort) && listening(httpPort)
            }
            // The two disabled devices point at paths that do not exist, which their drivers never
            // open.
            val devices = listOf(
                Triple("inverter", "victronBmvDriver", mapOf("port" to "$dir/none")),
                Triple("inverter-a", "voltronicMksDriver", mapOf("port" to "$dir/inverter-a")),
                Triple("inverter-b", "voltronicMksDriver", mapOf("port" to "$dir/inverter-b")),
                Triple("battery", "victronBmvDriver", mapOf("port" to "$dir/bmv")),
                Triple("battery-log", "victronBmvDriver", mapOf("port" to "$dir/recorded-bmv")),
                Triple("solar", "growattModBusDriver", mapOf("port" to "$dir/growatt")),
                Triple("charger", "tsMppt60ModBusDriver", mapOf("hostname" to "127.0.0.1", "port" to "$modbusPort")),
                Triple("forecast", "tomorrowIoApiDriver", mapOf("apiUrl" to "http://127.0.0.1:$httpPort/v4/timelines",
                    "location" to "52.37,4.89", "forecastDays" to "3", "intervalSec" to "3600")),
                Triple("spare-inverter", "voltronicMksDriver", mapOf("port" to "$dir/none/hidraw0")))
            // Index i becomes grit.devices[i], so this order is the order the status endpoint
            // returns and the first test asserts.
            devices.forEachIndexed { i, (name, driver, parameters) ->
                registry.add("grit.devices[$i].name") { name }
                registry.add("grit.devices[$i].driverBeanName") { driver }
                // For disabled devices the first test expects the status DISABLED.
                registry.add("grit.devices[$i].enabled") { name !in listOf("inverter", "spare-inverter") }
                registry.add("grit.devices[$i].timeout") { 10000 }
                parameters.forEach { (key, value) -> registry.add("grit.devices[$i].parameters.$key") { value } }
            }
            registry.add("grit.instanceId") { "probe-test" }
            // With a one-second poll, the await calls below usually see points within a few
            // cycles.
            registry.add("grit.scheduler.poll.interval") { 1000 }
            // A named in-memory H2 database, used as the buffer and coulomb store.
            registry.add("spring.datasource.url") { "jdbc:h2:mem:probe-test" }
            registry.add("grit.mqtt.enabled") { true }
            registry.add("grit.mqtt.url") { "tcp://127.0.0.1:$mqttPort" }
            registry.add("grit.mqtt.discovery.enabled") { true }
            registry.add("grit.web.client.enabled") { true }
            registry.add("grit.web.client.serverUrl") { "http://127.0.0.1:$httpPort" }
            registry.add("grit.homeAssistant.enabled") { true }
            registry.add("grit.homeAssistant.url") { "http://127.0.0.1:$httpPort/api/states/" }
            registry.add("grit.homeAssistant.bearerToken") { "token" }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Stops every script that is still running and then the broker.
            stubs.values.forEach { it.destroy() }
            broker.stopServer()
        }
    }

    /**
     * Keys the status list by deviceName; associateBy keeps the list order, and a duplicate name
     * would keep only the last entry.
     */
    @Suppress("UNCHECKED_CAST")
    private fun status(): Map<String, Map<String, Any>> = (rest.getForObject("/device/status", List::class.java)
            as List<Map<String, Any>>).associateBy { it["deviceName"] as String }

    /**
     * Walks telemetry.measurement.points into a name-to-value map; a device with no measurement
     * yet makes the cast throw, which await treats as not ready.
     */
    @Suppress("UNCHECKED_CAST")
    private fun points(device: String): Map<String, Any?> =
        ((status()[device]!!["telemetry"] as Map<String, Any>)["measurement"] as Map<String, Any>)["points"]
            .let { it as List<Map<String, Any?>> }.associate { it["name"] as String to it["value"] }

    /**
     * Waits until the driver reports ONLINE and has at least one point, then reads the points once
     * more.
     */
    private fun online(device: String): Map<String, Any?> {
        await("$device online") { status()[device]!!["status"] == "ONLINE" && points(device).isNotEmpty() }
        return points(device)
    }

    /**
     * The HTTP script's /records endpoint returns JSON with a telemetry list and a states list.
     */
    private fun records(): Map<*, *> = jacksonObjectMapper().readValue(URL("http://127.0.0.1:$httpPort/records"), Map::class.java)

    /**
     * A blocking client connected to the test broker; each caller disconnects it when done.
     */
    private fun mqtt() = MQTT().apply { setHost("127.0.0.1", mqttPort) }.blockingConnection().apply { connect() }

    @Test
    fun `lists every configured device with its driver and status`() {
        val devices = status()
        assertEquals(listOf("inverter", "inverter-a", "inverter-b", "battery", "battery-log", "solar", "charger", "forecast", "spare-inverter"),
            devices.keys.toList())
        assertEquals("voltronicMksDriver", devices["inverter-a"]!!["driverClass"])
        assertEquals("DISABLED", devices["inverter"]!!["status"])
        assertEquals("DISABLED", devices["spare-inverter"]!!["status"])
        // The port parameter comes back as a string, the way it was registered.
        assertEquals("$modbusPort", (devices["charger"]!!["parameters"] as Map<*, *>)["port"])
    }

    @Test
    fun `polls the voltronic inverter`() {
        val points = online("inverter-a")
        assertTrue(points["InverterMode"] in listOf("Line Mode", "Battery Mode"))
        assertTrue((points["BatteryVolts"] as Double) in 49.0..53.0)
        assertEquals(230.0, points["LoadVolts"])
        // The script logs each command it receives together with its CRC and whether the CRC is
        // valid.
        assertTrue(log("inverter-a").contains("received QPIGS framed with CRC B7A9 (valid)"))
    }

    @Test
    fun `polls the victron bmv`() {
        val points = online("battery")
        assertTrue((points["BatteryVoltage"] as Double) in 24.0..27.0)
        assertTrue((points["StateOfCharge"] as Double) in 0.0..100.0)
        assertTrue((points["ConsumedAmpHours"] as Double) in -200.0..0.0)
        // The recorded block's V of 12590 is expected back as 12.59.
        assertEquals(12.59, online("battery-log")["BatteryVoltage"])
    }

    @Test
    fun `polls the growatt inverter over modbus rtu`() {
        val points = online("solar")
        assertTrue(points["InverterStatus"] in listOf("NORMAL", "WAITING"))
        assertTrue((points["GridFrequency"] as Double) in 49.95..50.05)
        assertTrue((points["Grid1Voltage"] as Double) in 228.0..232.0)
        assertEquals(41.2, points["temperature"])
        assertEquals(39.8, points["ipmTemperature"])
    }

    @Test
    fun `polls the ts-mppt-60 over modbus tcp`() {
        val points = online("charger")
        assertEquals(180.0, points["V_PU"])
        assertEquals(21, points["batteryTemperatureCelsius"])
        assertTrue((points["batteryVoltageFiltered"] as Double) in 51.9..54.1)
    }

    @Test
    fun `fetches the forecast`() {
        val points = online("forecast")
        assertEquals(6, points.size)
        assertTrue(points.keys.containsAll(listOf("Forecast0DayCloudCover", "Forecast2DayCloudCover", "Forecast2DayDate")))
    }

    @Test
    fun `an event reaches the device it names and no other, past a listener that fails`() {
        val headers = HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }
        // Both inverters accept any command/request topic, but only the one whose device name
        // matches the topic sends the payload to its port.
        val answer = rest.postForEntity("/event/queue", HttpEntity("""{"topic":"inverter-a/command/request","payload":"QPIRI"}""", headers), Void::class.java)
        assertEquals(HttpStatus.ACCEPTED, answer.statusCode)
        await("QPIRI at inverter-a") { log("inverter-a").contains("received QPIRI framed with CRC F854 (valid)") }
        assertFalse(log("inverter-b").contains("QPIRI"))
        // A body that is not JSON is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/event/queue", HttpEntity("not json", headers), Void::class.java).statusCode)
    }

    @Test
    fun `publishes telemetry over mqtt and dispatches the commands it receives`() {
        val mqtt = mqtt()
        mqtt.subscribe(arrayOf(Topic("grit/probe-test/battery/telemetry", QoS.AT_MOST_ONCE)))
        val telemetry = jacksonObjectMapper().readValue(mqtt.receive(30, TimeUnit.SECONDS).payload, Map::class.java)
        assertEquals("battery", telemetry["name"])
        // This reaches inverter-b only once the dispatcher strips the topic base and leaves
        // inverter-b/command/request.
        mqtt.publish("grit/probe-test/inverter-b/command/request", "QPIWS".toByteArray(), QoS.AT_LEAST_ONCE, false)
        await("QPIWS at inverter-b") { log("inverter-b").contains("received QPIWS framed with CRC B4DA (valid)") }
        assertFalse(log("inverter-a").contains("QPIWS"))
        mqtt.disconnect()
    }

    @Test
    fun `announces each point for home assistant discovery and publishes its state`() {
        val mqtt = mqtt()
        // One topic carries the discovery config of a single point and the other carries that
        // point's state.
        mqtt.subscribe(arrayOf(Topic("homeassistant/sensor/probe-test/solar_GridFrequency/config", QoS.AT_MOST_ONCE),
            Topic("grit/probe-test/solar/telemetry/GridFrequency", QoS.AT_MOST_ONCE)))
        val messages = mutableMapOf<String, String>()
        // Each check waits up to 1 s for a message and stores it by topic; waiting ends once both
        // topics have arrived.
        await("solar discovery") {
            mqtt.receive(1, TimeUnit.SECONDS)?.let { messages[it.topic] = String(it.payload) }
            messages.size == 2
        }
        // The whole config is compared as a map, so any extra or missing key fails the test.
        assertEquals(mapOf("unique_id" to "probe-test_solar_GridFrequency", "name" to "solar Grid Frequency",
            "state_topic" to "grit/probe-test/solar/telemetry/GridFrequency", "device_class" to "frequency",
            "unit_of_measurement" to "Hz", "state_class" to "measurement",
            "device" to mapOf("identifiers" to listOf("probe-test_solar"), "name" to "solar", "manufacturer" to "GRIT Labs",
                "model" to "Probe", "sw_version" to "unknown")),
            jacksonObjectMapper().readValue(messages["homeassistant/sensor/probe-test/solar_GridFrequency/config"], Map::class.java))
        assertTrue(messages["grit/probe-test/solar/telemetry/GridFrequency"]!!.toDouble() in 49.95..50.05)
        mqtt.disconnect()
    }

    @Test
    fun `keeps a coulomb count by name in the buffer database`() {
        // Saving and then finding by name must give the same id.
        val saved = coulombs.save(CoulombEntity(name = "inverter-a", ampHours = -12.5))
        assertEquals(saved.id, coulombs.findByName("inverter-a").get().id)
    }

    @Test
    fun `sends telemetry to the http server`() {
        // Passes once the server has received any charger telemetry tagged with this instance id.
        await("charger telemetry at the server") {
            (records()["telemetry"] as List<*>).any { (it as Map<*, *>)["name"] == "charger" && it["instanceId"] == "probe-test" }
        }
    }

    @Test
    fun `posts each point's state to home assistant`() {
        // Each state must carry the bearer token from the settings and the measurement state
        // class.
        await("solar states at home assistant") {
            (records()["states"] as List<*>).any {
                (it as Map<*, *>)["entity_id"] == "sensor.solar_Mppt1Voltage" && it["authorization"] == "Bearer token" &&
                        it["attributes"] == mapOf("state_class" to "measurement")
            }
        }
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun `keeps telemetry that fails to send and sends it again from the buffer`() {
        // Counts buffered records whose JSON contains the given name.
        fun buffered(name: String) = records.findAll().count { it.telemetry.contains("\"name\":\"$name\"") }
        // Publishes a one-point telemetry directly through the sink, skipping the drivers.
        fun publish(name: String) = telemetrySink.publish(TelemetryDto("probe-test", name, MeasurementDto(1, 2, listOf(PointDto("Level", 3, PointTypeDto.INT32)))))
        // With the broker down, the MQTT sink fails and the record has to be buffered.
        broker.stopServer()
        publish("mqtt-failed")
        await("the record that mqtt failed to send") { buffered("mqtt-failed") == 1 }
        // waitFor makes sure the process has ended before its port is reused.
        stubs["http"]!!.apply { destroy(); waitFor() }
        publish("both-failed")
        await("the record that both sinks failed to send") { buffered("both-failed") > 0 }
        // A second later there must still be exactly one record, so failing on both sinks does not
        // store it twice.
        Thread.sleep(1000)
        assertEquals(1, buffered("both-failed"))
        // A stopped server is replaced by a new one rather than started again.
        broker = Server()
        startBroker()
        start("http", "http_server", "$httpPort")
        await("the server again") { listening(httpPort) }
        val mqtt = mqtt()
        mqtt.subscribe(arrayOf(Topic("grit/probe-test/+/telemetry", QoS.AT_MOST_ONCE)))
        // Any telemetry arriving within 60 s shows the probe has reconnected to the new broker.
        assertTrue(mqtt.receive(60, TimeUnit.SECONDS) != null, "the probe back on the broker")
        mqtt.disconnect()
        // Resends the buffered records now that both sinks are reachable again.
        telemetrySink.readBuffer()
        await("the buffered telemetry at the server") {
            (records()["telemetry"] as List<*>).map { (it as Map<*, *>)["name"] }.containsAll(listOf("mqtt-failed", "both-failed"))
        }
        // Records that were sent successfully must be removed from the buffer.
        assertEquals(0, buffered("mqtt-failed") + buffered("both-failed"))
    }
}
