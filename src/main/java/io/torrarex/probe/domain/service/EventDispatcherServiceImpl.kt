/*
 * Turns an incoming topic and payload into an event and hands it to each device driver that is an
 * event listener and accepts the topic. A failure in one listener is only logged, so delivery to
 * the remaining listeners goes on.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.domain.service.model.EventListener
import io.torrarex.probe.domain.service.model.EventModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class EventDispatcherServiceImpl(
        @Autowired private val deviceService: DeviceService
) : EventDispatcherService {

    val log: Logger = LoggerFactory.getLogger(this.javaClass)

    override fun dispatch(topic: String, payload: String) {
        // MqttServiceImpl sets the topic base only when MQTT is enabled
        val event = EventModel(topic.removePrefix(runCatching { MqttService.topicBase }.getOrDefault("")), payload)
        deviceService.getDevices().map { it.driver }.filterIsInstance<EventListener>().filter { it.subscribeTopic(event) }.forEach {
            try {
                it.onEventReceived(event)
            } catch (e: Throwable) {
                log.warn("Event [${event.topic}] failed in ${it.javaClass.simpleName} - ${e.message}")
            }
        }
    }
}
