/*
 * Runs a polling loop on one supervisor thread. Every interval ms the loop fetches the enabled
 * devices, takes a driver permit for each free one and hands it to a dispatch thread. That thread
 * runs process on a worker thread, waits up to the device's timeout, cancels on timeout and
 * releases the permit. process polls the driver, sets its status, stamps the update time and
 * passes the telemetry to the sink service. init starts the loop after construction, and destroy
 * clears active and shuts down the three pools.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.driver.Status
import io.torrarex.probe.domain.service.model.DeviceModel

import java.time.ZonedDateTime
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.stream.Collectors

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.scheduling.concurrent.CustomizableThreadFactory
import org.springframework.stereotype.Service

@Service
class WorkerDispatcherServiceImpl(
        @Autowired private val deviceService: DeviceService,
        @Autowired private val telemetrySinkService: TelemetrySinkService,
        @Value("\${grit.scheduler.poll.interval:5000}")
        private val interval: Long
): WorkerDispatcherService {

    val log: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Volatile so the supervisor thread sees the false written by destroy.
     */
    @Volatile
    private var active = true

    private val dispatchExecutor = Executors.newCachedThreadPool(CustomizableThreadFactory("dispatch-"))

    internal val workerExecutor = Executors.newCachedThreadPool(CustomizableThreadFactory("worker-"))
    /**
     * A single thread, so only one polling loop runs at a time.
     */
    private val supervisorExecutor = Executors.newSingleThreadExecutor(CustomizableThreadFactory("dispatch-supervisor-"))

    @PreDestroy
    fun destroy() {
        active = false
        // shutdown stops new tasks but lets running ones finish. The loops exit when they next
        // check active.
        supervisorExecutor.shutdown()
        dispatchExecutor.shutdown()
        workerExecutor.shutdown()
    }

    @PostConstruct
    fun init() {
        log.debug("Dispatcher initializing...")
        supervisorExecutor.submit {
            // An exception out of one pass must not end the polling.
            while (active) {
                try {
                    // dispatch loops on its own and comes back here only when active is false or
                    // an exception escapes, in which case it is restarted.
                    dispatch()
                } catch (e: Exception) {
                    log.error("Dispatch Loop Exception: ${e.message}", e)
                }
            }
        }
        log.debug("Dispatcher initialized...")
    }

    private fun dispatch() {
        while (active) {
            // The sleep comes before each pass, so with the default 5000 ms the first poll happens
            // 5 s after init.
            Thread.sleep(interval)
            // The `!!` throws when the list is null; the supervisor loop catches that and retries.
            // Devices with no free permit are skipped, since they are still being processed.
            val devices = deviceService.getEnabledDevices()!!
                        .stream().filter { it.driver.semaphore.availablePermits() > 0 }
                    .collect(Collectors.toList())

            log.debug("Polling... (every $interval ms) ${devices.map{"${it.name}:${it.timeout}ms"}}")

            devices.forEach {
                try {
                    log.debug("Semaphore Acquisition (attempt) - ${it.name} permits=[${it.driver.semaphore.availablePermits()}]")
                    // The permit check above and acquire are separate steps, so acquire can still
                    // return false here.
                    if (it.driver.acquire()) {
                        it.interval = interval
                        log.debug("Semaphore Acquired! - ${it.name} permits=[${it.driver.semaphore.availablePermits()}]")
                        dispatchExecutor.submit {
                            var result: Future<*>? = null
                            try {
                                result = workerExecutor.submit { process(it) }
                                // With a timeout of 3000 ms, the dispatch thread waits at most 3 s
                                // before cancelling the worker with interruption.
                                result.get(it.timeout, TimeUnit.MILLISECONDS)
                            } catch (e: TimeoutException) {
                                log.error("Dispatch - Worker Timeout: " + "[${it.name}] [${e.javaClass.simpleName}] " + "(${e.message})")
                                result?.cancel(true)
                            } finally {
                                // The permit is released on completion, on timeout and when get
                                // throws anything else. Otherwise the device would stay filtered
                                // out of every later pass.
                                it.driver.release()
                                log.debug("Released: ${it.name}")
                            }
                            // Reached only when get returned or timed out.
                            log.debug("Worker Complete - ${it.name} ref=${it.hashCode()}\n [${it.driver.telemetry}]")
                        }
                    } else {
                        log.debug("No available permits:  ${it.name}")
                    }
                } catch (e: Exception) {
                    log.error("Dispatch Exception: javaClass ${e.message}")
                    log.debug("Dispatch Exception: javaClass ${e.message}", e)
                }

                log.debug("Dispatch Complete - ${it.name}")
            }
        }
    }

    fun process(device: DeviceModel) {
        log.debug("Processing: ${device.name}")
        try {
            // If poll throws, ONLINE is never set and the catch sets OFFLINE. An exception from
            // publish also ends as OFFLINE.
            device.driver.status = Status.POLLING.toString()
            poll(device.driver, device.timeout)
            device.driver.status = Status.ONLINE.toString()

            publish(device)
        }
        catch (e: Exception) {
            device.driver.status = Status.OFFLINE.toString()
            log.error("Process Exception ${device.name} - [${e.message}]", e)
        }
        finally {
            // The update time is stamped in every outcome, including failure.
            device.driver.updated = ZonedDateTime.now()
        }
        log.debug("Processing Done: ${device.name}")
    }

    private fun publish(device: DeviceModel) {
        // Sends whatever telemetry the driver holds after process.
        telemetrySinkService.publish(device.driver.telemetry)
    }


    /**
     * The timeout is only logged here; the dispatcher enforces it through Future.get.
     */
    fun poll(driver: PollingDriver, timeout: Long) {
        log.debug("Submitted ${driver.javaClass.simpleName} for execution with timeout of ${timeout}ms...")
        driver.process()
    }
}
