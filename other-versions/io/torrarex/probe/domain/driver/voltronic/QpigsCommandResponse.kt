/*
 * Parses a space-separated status reply into a VoltronicQpigs record inside the constructor, after
 * dropping the first byte. Each field is read by its fixed position. A few values are derived: the
 * battery current, the signed battery power, and the charge flags taken from the last three
 * characters of the first status field. Bad input makes the constructor throw, so data is never
 * left half built.
 */
package io.torrarex.probe.domain.driver.voltronic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("UNUSED_VARIABLE")
class QpigsCommandResponse(response: ByteArray) : VoltronicCommandResponse(response) {
    val log: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Stays null only when the reply is empty. Otherwise init either sets it or throws.
     */
    var data: VoltronicQpigs? = null


    init {

        if (response.isNotEmpty()) {
            // Drops the leading byte. Everything after it, up to the end, becomes the text that is
            // split.
            val buffer = response.copyOfRange(1, response.size)
            // At least 106 bytes must follow the first byte. Shorter replies fail here instead of
            // with an index error further down.
            if (buffer.size < 106) {
                throw VoltronicParseException(
                    "QpigsCommandResponse - Invalid Data Length [${response.size}] " +
                            "expecting 106, raw: [${String(response, Charsets.UTF_8)}]"
                )
            }

            val values = String(buffer).split(" ")
            log.trace("QpigsCommandResponse: raw=[$values]")

            val gridVoltage = values[0].toDouble()
            val gridFrequency = values[1].toDouble()
            val loadVoltage = values[2].toDouble()
            val loadFrequency = values[3].toDouble()
            val loadApparentPower = values[4].toDouble()
            val loadPower = values[5].toDouble()
            val loadPercent = values[6].toDouble()
            val busDcVoltage = values[7].toDouble()
            val batteryVoltage = values[8].toDouble()
            val batteryChargeCurrent = values[9].toDouble()
            val batteryCapacity = values[10].toDouble()
            val heatsinkTemperature = values[11].toDouble()
            val mpptCurrent = values[12].toDouble()
            val mpptVoltage = values[13].toDouble()
            // Field 14 is never read; the discharge current comes from field 15.
            val batteryDischargeCurrent = values[15].toDouble()

            // Charge less discharge current: for example, 0 A charging and 5 A discharging give -5.0.
            val batteryCurrent = batteryChargeCurrent - batteryDischargeCurrent
            // Signed by direction. A discharge of 5 A at 50 V gives -250.0. With zero discharge, a
            // charge of 10 A at 52 V gives 520.0.
            val batteryPower =
                    // discharging
                if (batteryDischargeCurrent > 0) {
                    -1 * batteryDischargeCurrent * batteryVoltage
                } else {
                    batteryChargeCurrent * batteryVoltage
                }

            // Must hold at least 8 characters, or the substring calls below throw
            // StringIndexOutOfBoundsException.
            val deviceStatus1 = values[16]
            val sbuPriorityVersion = deviceStatus1.substring(0,1)
            val configurationUpdated = deviceStatus1.substring(1, 2)
            val sccFirmwareUpdated = deviceStatus1.substring(2, 3)
            val loadStatus = deviceStatus1.substring(3, 4)
            val batteryVoltageSteadyUnderCharge = deviceStatus1.substring(4, 5)
            // last three status bits
            val deviceChargingStatus = deviceStatus1.substring(5, 8)

            // Characters 5 to 7 of the first status field decide the flags. A value of 110 or 111
            // sets this one to 1, and 101 or 111 sets the AC flag; anything else leaves both at 0.
            var chargingStatusScc1: String = if (deviceChargingStatus == "110") {
                "1"
            } else {
                "0"
            }
            var acChargeEnabled = "0"
            if (deviceChargingStatus == "101") {
                acChargeEnabled = "1"
            }
            if (deviceChargingStatus == "111") {
                acChargeEnabled = "1"
            }
            if (deviceChargingStatus == "111") {
                chargingStatusScc1 = "1"
            }

            val batteryVoltageOffset = values[17]
            val eepromVersion = values[18]
            // Parsed as a number, while the offset and the version above stay raw text.
            val mpptPower1 = values[19].toDouble()
            val deviceStatus2 = values[20]

            // The second status field needs at least three characters for these single-character
            // reads.
            val chargingFloatMode = deviceStatus2.substring(0, 1)
            val powerSwitchState = deviceStatus2.substring(1, 2)
            val reserved = deviceStatus2.substring(2, 3)


            data = VoltronicQpigs(
                gridVoltage = gridVoltage,
                gridFrequency = gridFrequency,
                loadVoltage = loadVoltage,
                loadApparentPower = loadApparentPower,
                loadPower = loadPower,
                loadPercent = loadPercent,
                busDcVoltage = busDcVoltage,
                batteryVoltage = batteryVoltage,
                batteryChargeCurrent = batteryChargeCurrent,
                batteryCapacity = batteryCapacity,
                heatsinkTemperature = heatsinkTemperature,
                mpptCurrent = mpptCurrent,
                mpptVoltage = mpptVoltage,
                mpptPower = 0.0,
                batteryDischargeCurrent = batteryDischargeCurrent,
                deviceStatus1 = deviceStatus1,
                sbuPriorityVersion = sbuPriorityVersion,
                configurationUpdated = configurationUpdated,
                sccFirmwareUpdated = sccFirmwareUpdated,
                loadStatus = loadStatus,
                batteryVoltageSteadyUnderCharge = batteryVoltageSteadyUnderCharge,
                // Derived Values
                chargingStatus = chargingStatusScc1,
                sccChargeOn = chargingStatusScc1,
                acChargeOn= acChargeEnabled,
                batteryVoltageOffset = batteryVoltageOffset,
                eepromVersion = eepromVersion,
                mpptPower1 = mpptPower1,
                deviceStatus2 = deviceStatus2,
                chargingFloatMode = chargingFloatMode,
                powerSwitchState = powerSwitchState,
                reserved = reserved,
                loadFrequency = loadFrequency,
                deviceChargingStatus = deviceChargingStatus,
                batteryCurrent = batteryCurrent,
                batteryPower = batteryPower,

                )

        }
    }

    override fun toString(): String {
        return "QpigsCommandResponse(data=$data)"
    }

}
