/*
 * When enabled, init builds an MQTT client from the server URI. On one background thread it then
 * connects, subscribes to everything under the topic base and passes each message's topic and text
 * to the event dispatcher. Any exception there disconnects, waits and reruns init, which queues a
 * fresh attempt on the same executor. The publish methods send only over a live connection and
 * throw otherwise. destroy clears the running flag, stops the thread and disconnects.
 */
package io.torrarex.probe.domain.service

import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import org.fusesource.mqtt.client.FutureConnection
import org.fusesource.mqtt.client.MQTT
import org.fusesource.mqtt.client.QoS
import org.fusesource.mqtt.client.Topic
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
open class MqttServiceImpl(
        @Autowired val eventDispatcherService: EventDispatcherServiceImpl,
        @Value("\${grit.mqtt.enabled:false}") val enabled: Boolean,
        @Value("\${grit.mqtt.url:tcp://localhost:1883}") val serverUri: String,
        @Value("\${grit.mqtt.username:@null}") val username: String,
        @Value("\${grit.mqtt.password:@null}") val password: String,
        @Value("\${grit.mqtt.retain:true}") val  retainMessage: Boolean,
        @Value("\${grit.instanceId}") var instanceId: String,
        @Value("\${grit.mqtt.topic.base:grit}") override var topicBase: String) : MqttService {
    val log: Logger = LoggerFactory.getLogger(this::class.java)

    private lateinit var mqtt: MQTT
    private lateinit var connection: FutureConnection
    /**
     * Volatile because destroy writes it on the container's thread while the worker loop reads it.
     */
    @Volatile
    private var running = true
    // One thread for the connection and its retries, stopped with the service.
    private val executor = Executors.newSingleThreadExecutor()

    @PreDestroy
    fun destroy() {
        running = false;
        // Interrupts the worker; an interrupted Thread.sleep throws into the catch, where running
        // is now false, so no retry is queued.
        executor.shutdownNow()
        // connection stays unset when init returned early because the service is disabled.
        if (::connection.isInitialized) connection.disconnect()
    }

    @PostConstruct
    override fun init() {

        if (!enabled) {
            return;
        }

        // A retry after a failed connect comes back here: the topic base is set on the first pass only.
        if (!::mqtt.isInitialized) {
            initTopicBase();
        }

        val uri = URI(serverUri)

        // Each pass replaces both fields, so publishAbsolute always uses the newest connection.
        mqtt = MQTT()
        mqtt.setHost(uri.host, uri.port);
        mqtt.setUserName(username)
        mqtt.setPassword(password)
        connection = mqtt.futureConnection();

        executor.submit {
            try {
                connection.connect().await(30000, TimeUnit.MILLISECONDS)
                // "#" matches every level below the base, e.g. "grit/p1/#".
                val topic = arrayOf(Topic(topicBase + "#", QoS.AT_MOST_ONCE));
                connection.subscribe(topic).await();

                log.info("MqttService: Subscribe Success [${topic}]")

                // Keeps the thread alive while the connection is down, checking again every second
                // instead of exiting.
                while (running) {

                    while (connection.isConnected) {
                        // Blocks until a message arrives.
                        val message = connection.receive().await();
                        log.debug("MqttService: Message Arrived: [${message?.topic}] [${String(message?.payload!!)}]")
                        // Dispatch runs on this worker thread, so a slow handler delays the next
                        // receive.
                        eventDispatcherService.dispatch(message.topic, String(message.payload!!));
                    }

                    val sleepMs = 1000L
                    Thread.sleep(sleepMs);
                    log.warn("Not Connected, cannot receive messages, waiting ${sleepMs}ms...")
                }

            } catch (e: Exception) {

                // drop this connection, then wait and retry the whole connection setup
                connection.disconnect()
                if (running) {
                    val sleepMs = 10000L
                    log.error("Mqtt Init Exception - [$serverUri] [${e.message}] waiting ${sleepMs}ms")
                    Thread.sleep(sleepMs)
                    // Runs on the worker thread; mqtt is already set, so the topic base is not
                    // extended twice. The new task starts only after this one returns, because the
                    // executor has a single thread.
                    init();
                }
            }
        }
    }

    private fun initTopicBase() {

        // Example: base "grit" and instanceId "p1" give "grit/" and then "grit/p1/".
        if(!topicBase.endsWith("/")) {
            topicBase += "/";
        }

        topicBase += instanceId + "/"

        // Copies the final value to the companion, where it can be read without this bean.
        MqttService.topicBase = topicBase;
    }

    override fun publish(topic: String, payload: String) {
        // publish("status", x) sends to "grit/p1/status" with the example base.
        publishAbsolute(topicBase + topic, payload)
    }

    override fun publishAbsolute(topic: String, payload: String) {

        if (!enabled) {
            return;
        }

        if (connection.isConnected) {
            try {
                // With retain on by default, the broker keeps the last payload of each topic for
                // later subscribers.
                connection.publish(topic, payload.toByteArray(), QoS.AT_LEAST_ONCE, retainMessage);
                log.debug("MqttService: Published - [${topic}] [${payload}]")
            } catch (e: Exception) {
                log.error("Publish Exception: [${e.message}]", e);
                throw e
            }

        } else {
            log.error("MqttService: Not Connected - [$serverUri] - Attempting to re-establish. ")
            // Throws so that callers see that nothing was sent.
            throw IllegalStateException("MqttService: Not Connected - [$serverUri]")
        }
    }

}
