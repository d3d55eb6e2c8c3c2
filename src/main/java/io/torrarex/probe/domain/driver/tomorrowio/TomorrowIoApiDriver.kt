/*
 * Polls a cloud-cover forecast over HTTP on its own timer and publishes each forecast day as a
 * pair of telemetry points. Spring builds the driver, injects the RestTemplate field, then calls
 * init, which reads the device parameters, keeps the defaults for absent keys and starts the
 * timer. Each timer run builds the request URL, fetches and maps the response, then records the
 * status and update time. process and validate do nothing, so the status seen from outside is
 * always the last fetch's, and destroy stops the timer.
 */
package io.torrarex.probe.domain.driver.tomorrowio

import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.driver.Status
import io.torrarex.probe.domain.driver.tomorrowio.model.Data
import io.torrarex.probe.domain.driver.tomorrowio.model.ForecastData
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import io.torrarex.probe.domain.service.model.DeviceModel
import java.text.MessageFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask
import javax.annotation.PostConstruct
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import org.springframework.web.client.RestTemplate

/**
 * Prototype scope makes Spring create a new instance on each lookup, so every device gets its own
 * timer and settings.
 */
@Scope("prototype")
@Component
class TomorrowIoApiDriver(device: DeviceModel) : PollingDriver(device) {
    override var device: DeviceModel = device

    override var updated: ZonedDateTime = ZonedDateTime.now()

    private var fetchStatus: String = Status.STARTED.toString()

    // The forecast is fetched on the driver's own timer: its status is the last fetch's, whatever
    // the worker's polls set.
    override var status: String
        get() = fetchStatus
        set(value) {}
    val log: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Field injection happens after construction, so this stays null until Spring fills it; the
     * task's !! then throws inside its try block and the run is marked ERROR.
     */
    @Autowired
    var restTemplate: RestTemplate? = null
        private set

    /**
     * 43200000 ms is 43200 s, or 12 hours, the same as the "43200" second default used in init.
     */
    private var rateMsec: Long? = 43200000L
    private var apiKey: String? = null
    private var location: String? = null
    private var timesteps: String? = "1d"
    private var units: String? = "metric"
    /**
     * The request's endTime is this many days after the current UTC time.
     */
    private var forecastDays: Long = 7L
    private var apiUrl: String = "https://api.tomorrow.io/v4/timelines"
    private var timer: Timer? = null

    companion object {
        const val YYYY_MM_DD_THH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    }

    @PostConstruct
    public override fun init() {
        // A disabled device returns before any timer exists, so destroy's timer?.cancel() does
        // nothing for it.
        if (!device.enabled) {
            fetchStatus = Status.DISABLED.toString()
            return
        }

        if (device.parameters.containsKey("intervalSec")) {
            // For example intervalSec "3600" gives 3,600,000 ms; a non-numeric value throws
            // NumberFormatException out of init and no timer is started.
            rateMsec = device.parameters.getOrDefault("intervalSec", "43200").toString().toLong() * 1000
        }

        if (device.parameters.containsKey("apiKey")) {
            apiKey = device.parameters["apiKey"].toString()
        }

        if (device.parameters.containsKey("location")) {
            location = device.parameters["location"].toString()
        }

        if (device.parameters.containsKey("timesteps")) {
            timesteps = device.parameters["timesteps"].toString()
        }

        if (device.parameters.containsKey("units")) {
            units = device.parameters["units"].toString()
        }

        if (device.parameters.containsKey("forecastDays")) {
            forecastDays = device.parameters["forecastDays"].toString().toLong()
        }

        if (device.parameters.containsKey("apiUrl")) {
            apiUrl = device.parameters["apiUrl"].toString()
        }

        // A java.util.Timer runs its tasks on one thread, so fetches never overlap; the first runs
        // 5000 ms after init, and scheduleAtFixedRate runs late tasks in quick succession to catch
        // up.
        val timer = Timer()
        this.timer = timer
        val scheduledTask = RetrieveForecastTask(this)
        timer.scheduleAtFixedRate(scheduledTask, 5000L, rateMsec!!)

        // the API key is left out of the logged configuration
        log.info("TomorrowApiDriver Initialized, Config: " + device.parameters.filterKeys { it != "apiKey" })
    }

    public override fun process() {

    }

    override fun validate() {

    }

    /**
     * Cancelling stops future runs, but a fetch already in progress finishes.
     */
    override fun destroy() {
        timer?.cancel()
    }

    /**
     * Kotlin assert only runs when the JVM has assertions enabled; otherwise a null hits a !! and
     * the NullPointerException reaches the catch in run. Each timeline builds a new measurement
     * and replaces the one set before it, so after the loop telemetry holds the last timeline's.
     */
    protected fun setTelemetry(duration: Long?, data: ForecastData) {
        assert(data.timelines != null && data.timelines!!.isNotEmpty())
        for (timeline in data.timelines!!) {
            assert(timeline != null && timeline!!.intervals != null && timeline!!.intervals!!.isNotEmpty())
            val points = mutableListOf<PointDto>()
            val measurement = MeasurementDto(
                    duration!!,
                    Instant.now().toEpochMilli(),
                    points)

            for (i in timeline!!.intervals!!.indices) {
                assert(timeline!!.intervals!![i] != null && timeline!!.intervals!![i]!!.values != null)

                // For i = 0 this gives the points "Forecast0DayCloudCover" and "Forecast0DayDate".
                val fieldName = "Forecast" + i + "Day"

                val value = PointDto(
                        fieldName + "CloudCover",
                        timeline!!.intervals!![i]!!.values!!.cloudCover,
                        PointTypeDto.DECIMAL)

                val dateValue = PointDto(
                        fieldName + "Date",
                        timeline!!.intervals!![i]!!.startTime,
                        PointTypeDto.STRING)

                points.add(value)
                points.add(dateValue)
            }

            telemetry.measurement = measurement
        }
    }

    private inner class RetrieveForecastTask(private val driver: TomorrowIoApiDriver) : TimerTask() {

        override fun run() {
            val start = Instant.now().toEpochMilli()
            // The status reads POLLING for as long as the request is in flight.
            driver.fetchStatus = Status.POLLING.toString()

            val now = ZonedDateTime.now(ZoneOffset.UTC)
            // The pattern prints a literal Z, which is correct only because the time is taken in
            // UTC.
            val startTimeString = now.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_THH_MM_SS_Z))

            val endDateTime = ZonedDateTime.now(ZoneOffset.UTC).plusDays(forecastDays)
            val endTimeString = endDateTime.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_THH_MM_SS_Z))

            try {
                val args = arrayOf<Any?>(driver.apiKey, driver.location, startTimeString, endTimeString, driver.timesteps, driver.units, driver.apiUrl)
                // MessageFormat puts apiUrl ({6}) first as the base URL and fills the query
                // parameters from the other arguments in order; RestTemplate then treats the
                // string as a URI template and encodes it.
                val results: Data = driver.restTemplate!!.getForObject(MessageFormat.format("{6}?apikey={0}&location={1}&fields=cloudCover&startTime={2}&endTime={3}&timesteps={4}&units={5}", *args), Data::class.java)
                log.debug("RECEIVED: $results")
                val end = Instant.now().toEpochMilli()
                val duration = end - start
                driver.setTelemetry(duration, results.data)
                driver.fetchStatus = Status.ONLINE.toString()
            } catch (e: Exception) {
                driver.fetchStatus = Status.ERROR.toString()
            } finally {
                // The update time is stamped after both success and failure.
                driver.updated = ZonedDateTime.now()
            }
        }
    }
}
