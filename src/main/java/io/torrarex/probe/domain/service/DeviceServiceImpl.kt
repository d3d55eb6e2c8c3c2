/*
 * Builds one driver per configured device when the service is created and then serves that fixed
 * list to lookups, filters and the status report. Each device is given the wrapper's instance id
 * and a prototype driver bean fetched by its configured bean name, with the device itself passed
 * as the constructor argument. The same models are returned everywhere, so callers reach each
 * driver through its device.
 */
package io.torrarex.probe.domain.service

import io.torrarex.probe.api.dto.DeviceStatusDto
import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.domain.service.model.DeviceWrapper

import java.util.LinkedList

import javax.annotation.PreDestroy

import org.springframework.beans.factory.BeanFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class DeviceServiceImpl(
        @Autowired deviceWrapper: DeviceWrapper,
        @Autowired beanFactory: BeanFactory
) : DeviceService {

    /**
     * An unknown bean name, or a bean that is not a PollingDriver, makes construction of this
     * service fail.
     */
    private val devices: List<DeviceModel> = deviceWrapper.devices.onEach {
        it.instanceId = deviceWrapper.instanceId
        it.driver = beanFactory.getBean(it.driverBeanName, it) as PollingDriver
    }

    // The drivers are prototype beans, whose destruction the container leaves to their owner.
    @PreDestroy
    fun destroy() = devices.forEach { it.driver.destroy() }

    /**
     * If two devices share a name, the first in configuration order is returned; null if none
     * matches.
     */
    override fun getDevice(name: String): DeviceModel? = devices.firstOrNull { it.name == name }

    override fun getDevices(): List<DeviceModel> = devices

    override fun getEnabledDevices(): List<DeviceModel> = devices.filter { it.enabled }

    override fun getDeviceStatus(): LinkedList<DeviceStatusDto> = devices.mapTo(LinkedList()) {
        DeviceStatusDto(it.name, it.driverBeanName, it.driver.status, it.parameters, it.driver.updated, it.driver.telemetry)
    }
}
