package io.torrarex.probe.domain.service.model

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * A Spring component bound under the grit prefix that holds the instance id and the list of
 * devices.
 */
@Component
@ConfigurationProperties("grit")
@Suppress("UNUSED")
class DeviceWrapper(@Value("\${grit.instanceId:INVALID}")
                    var instanceId: String) {
    /**
     * This stays uninitialized when no devices are bound, so reading it or calling toString then
     * throws.
     */
    lateinit var devices: List<DeviceModel>

    override fun toString(): String {
        return "DeviceConfig(devices=$devices)"
    }
}
