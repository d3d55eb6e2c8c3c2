/*
 * Holds the mutable settings for one device: polling interval, timeout, driver and its parameters,
 * filled in through setters.
 */
package io.torrarex.probe.domain.service.model

import io.torrarex.probe.domain.driver.PollingDriver

@Suppress("UNUSED")
class DeviceModel {
    /**
     * Reading name or driver before they are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var name: String
    var interval: Long = 0
    var timeout: Long = 30000
    var instanceId = "no-instance-id-set"
    var enabled = false
    lateinit var driver: PollingDriver
    var driverBeanName = "no-driver-set"
    var parameters = DeviceParametersModel()

    /**
     * Omits name and the driver instance and shows only the bean name and the parameters.
     */
    override fun toString(): String {
        return "Device(driverClass='$driverBeanName', parameters=$parameters)"
    }
}
