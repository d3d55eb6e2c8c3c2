package io.torrarex.probe.modbus.rtu.master

/**
 * Settings of a Modbus RTU master: the serial device file it talks through.
 */
class ModbusRtuMasterConfig(val port: String) {

    class Builder(private val port: String) {
        fun build(): ModbusRtuMasterConfig = ModbusRtuMasterConfig(port)
    }
}
