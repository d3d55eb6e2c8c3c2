package io.torrarex.probe.domain.driver.voltronic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class QpigsCommandResponse(response: ByteArray) : VoltronicCommandResponse(response) {

    val log: Logger = LoggerFactory.getLogger(javaClass)

    var data: VoltronicQpigs? = null

    init {
        if (response.isNotEmpty()) {
            // The leading byte is dropped before the length check. A 107-byte reply leaves 106
            // bytes and passes, though the error message reports the full reply size.
            val buffer = response.copyOfRange(1, response.size)
            if (buffer.size < 106) {
                throw VoltronicParseException("QpigsCommandResponse - Invalid Data Length [${response.size}] expecting 106, raw: [${String(response)}]")
            }
            // Fields are located only by position, so each value must be separated by exactly one
            // space.
            val data = String(buffer).split(" ")
            log.trace("QpigsCommandResponse: raw=[${data}]")

            val gridVoltage = data[0].toDouble()
            val gridFrequency = data[1].toDouble()
            val loadVoltage = data[2].toDouble()
            val loadFrequency = data[3].toDouble()
            val loadApparentPower = data[4].toDouble()
            val loadPower = data[5].toDouble()
            val loadPercent = data[6].toDouble()
            val busDcVoltage = data[7].toDouble()
            val batteryVoltage = data[8].toDouble()
            val batteryChargeCurrent = data[9].toDouble()
            val batteryCapacity = data[10].toDouble()
            val heatsinkTemperature = data[11].toDouble()
            val mpptCurrent = data[12].toDouble()
            val mpptVoltage = data[13].toDouble()

            // Field 14 is not read
            val batteryVoltageScc1 = 0.0
            // Index 15 is read, skipping index 14.
            val batteryDischargeCurrent = data[15].toDouble()

            // Charge current less discharge current, e.g. 0 A charge and 12 A discharge give -12.
            val batteryCurrent = batteryChargeCurrent - batteryDischargeCurrent

            // Discharge gives negative power: 12 A at 52 V yields -624. Otherwise charge current
            // times voltage is used: 10 A at 52 V yields 520.
            val batteryPower = if (batteryDischargeCurrent > 0) {
                -1 * batteryDischargeCurrent * batteryVoltage
            } else {
                batteryChargeCurrent * batteryVoltage
            }

            // Device Status 1
            val deviceStatus1 = data[16]
            // deviceStatus1 must have at least 8 characters, or substring throws
            // StringIndexOutOfBoundsException.
            val sbuPriorityVersion = deviceStatus1.substring(0, 1)
            val configurationUpdated = deviceStatus1.substring(1, 2)
            val sccFirmwareUpdated = deviceStatus1.substring(2, 3)
            val loadStatus = deviceStatus1.substring(3, 4)
            val batteryVoltageSteadyUnderCharge = deviceStatus1.substring(4, 5)
            // Last three bits hold the charging status
            val deviceChargingStatus = deviceStatus1.substring(5, 8)

            var chargingStatusScc1 = "0"
            // "110" sets only chargingStatusScc1, "101" sets only acChargeEnabled, and "111" sets
            // both. Any other pattern leaves both at "0".
            if (deviceChargingStatus == "110") {
                chargingStatusScc1 = "1"
            }
            var acChargeEnabled = "0"
            if (deviceChargingStatus == "101") {
                acChargeEnabled = "1"
            }
            if (deviceChargingStatus == "111") {
                acChargeEnabled = "1"
                chargingStatusScc1 = "1"
            }

            val batteryVoltageOffset = data[17]
            val eepromVersion = data[18]
            val mpptPower1 = data[19].toDouble()

            // Device Status 2
            val deviceStatus2 = data[20]

            // deviceStatus2 must have at least 3 characters for these substrings.
            val chargingFloatMode = deviceStatus2.substring(0, 1)
            val powerSwitchState = deviceStatus2.substring(1, 2)
            val reserved1 = deviceStatus2.substring(2, 3)

            // Grid power is reported only while the grid has voltage and the battery is charging.
            // For example, 520 W of battery power plus a 300 W load gives 820.
            val gridPower = if (gridVoltage > 0 && batteryPower > 0) {
                batteryPower + loadPower
            } else {
                0.0
            }

            // Arguments are positional, so they must follow VoltronicQpigs's parameter order. Here
            // loadFrequency comes near the end rather than after loadVoltage, and
            // chargingStatusScc1 fills two slots.
            this.data = VoltronicQpigs(
                gridVoltage,
                gridFrequency,
                loadVoltage,
                loadApparentPower,
                loadPower,
                loadPercent,
                busDcVoltage,
                batteryVoltage,
                batteryChargeCurrent,
                batteryCapacity,
                heatsinkTemperature,
                mpptCurrent,
                mpptVoltage,
                batteryVoltageScc1,
                batteryDischargeCurrent,
                deviceStatus1,
                sbuPriorityVersion,
                configurationUpdated,
                sccFirmwareUpdated,
                loadStatus,
                batteryVoltageSteadyUnderCharge,
                chargingStatusScc1,
                acChargeEnabled,
                chargingStatusScc1,
                batteryVoltageOffset,
                eepromVersion,
                mpptPower1,
                deviceStatus2,
                chargingFloatMode,
                powerSwitchState,
                reserved1,
                loadFrequency,
                deviceChargingStatus,
                batteryCurrent,
                batteryPower,
                gridPower
            )
        }
    }

    override fun toString(): String {
        // Prints data=null when the reply was empty.
        return "QpigsCommandResponse(data=$data)"
    }
}
