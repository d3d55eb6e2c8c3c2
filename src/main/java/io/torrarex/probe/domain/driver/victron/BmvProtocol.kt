/*
 * Translates text-protocol fields, each a label and a raw value, into named, typed readings, using
 * the labels given by the VEDIRECT_ constants. mapLabel gives the output name for a label, or null
 * for labels it does not list. parseValue converts the raw text into a number or string paired
 * with a PointTypeDto, scaling fixed-point values such as milli-units. The two are independent:
 * parseValue does not consult mapLabel, so a label can be parsed even when it has no name.
 * parseValue never throws; any conversion failure is logged and the raw text is returned as a
 * STRING.
 */
package io.torrarex.probe.domain.driver.victron

import io.torrarex.probe.domain.service.dto.PointTypeDto
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object BmvProtocol {

    private val log: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Public label of the checksum field. mapLabel returns null for it, and parseValue handles it
     * in the default branch.
     */
    const val CHECKSUM: String = "Checksum"

    /**
     * Labels are compared case-sensitively, so "Alarm" and "Relay" must keep their mixed case and
     * "SER#" its hash sign.
     */
    private const val VEDIRECT_V = "V" //	Main battery voltage in mV				"12590" = 12.590V
    private const val VEDIRECT_T = "T" //	Battery temperature in °C
    private const val VEDIRECT_I = "I" //	Battery current in mA					"-100" = -0.100A
    private const val VEDIRECT_P = "P" //	Instantaneous power in W
    private const val VEDIRECT_CE = "CE" //	Consumed Amp Hours
    private const val VEDIRECT_SOC = "SOC" //	State of charge
    private const val VEDIRECT_TTG = "TTG" //	Time-to-go in minutes
    private const val VEDIRECT_ALARM = "Alarm" //	Alarm condition active
    private const val VEDIRECT_BMV = "BMV" //	Model description
    private const val VEDIRECT_FW = "FW" //	Firmware version
    private const val VEDIRECT_H1 = "H1" //	Depth of the deepest discharge in mAh			"5400" = 5.400Ah
    private const val VEDIRECT_H2 = "H2" //	Depth of the last discharge in mAh				"2250" = 2.250Ah
    private const val VEDIRECT_H3 = "H3" //	Depth of the average discharge
    private const val VEDIRECT_H4 = "H4" //	Number of charge cycles
    private const val VEDIRECT_H5 = "H5" //	Number of full discharges
    private const val VEDIRECT_H6 = "H6" //	Cumulative Amp Hours drawn
    private const val VEDIRECT_H7 = "H7" //	Minimum main (battery) voltage in mV			"12310" = 12.310V
    private const val VEDIRECT_H8 = "H8" //	Maximum main (battery) voltage in mV			"12910" = 12.910V
    private const val VEDIRECT_H9 = "H9" //	Duration in seconds
    private const val VEDIRECT_H10 = "H10" //	Number of automatic synchronizations
    private const val VEDIRECT_H11 = "H11" //	Number of low main voltage alarms
    private const val VEDIRECT_H12 = "H12" //	Number of high main voltage alarms
    private const val VEDIRECT_H15 = "H15" //	Minimum auxiliary (battery 2) voltage
    private const val VEDIRECT_H16 = "H16" //	Maximum auxiliary (battery 2) voltage
    private const val VEDIRECT_H17 = "H17" //	Discharged energy
    private const val VEDIRECT_H18 = "H18" //	Charged energy
    private const val VEDIRECT_H19 = "H19" //	Yield total
    private const val VEDIRECT_H20 = "H20" //	Yield today
    private const val VEDIRECT_H21 = "H21" //	Maximum power today in W
    private const val VEDIRECT_H22 = "H22" //	Yield yesterday
    private const val VEDIRECT_H23 = "H23" //	Maximum power yesterday in W
    private const val VEDIRECT_ERR = "ERR" //	Error code
    private const val VEDIRECT_CS = "CS" //	State of operation
    private const val VEDIRECT_PID = "PID" //	Product ID
    private const val VEDIRECT_SER = "SER#" //	Serial number
    private const val VEDIRECT_HSDS = "HSDS" //	Day sequence number
    private const val VEDIRECT_MODE = "MODE" //	Device mode
    private const val VEDIRECT_RELAY = "Relay" //	Relay state

    /**
     * Public separator, a single tab, between a field's label and its value.
     */
    const val DELIMITER = "\t"

    /**
     * Holds the same labels that mapLabel names, in the same order; keep the two in step when a
     * label is added.
     */
    private val fields: List<String> = mutableListOf(
        VEDIRECT_V,
        VEDIRECT_T,
        VEDIRECT_I,
        VEDIRECT_P,
        VEDIRECT_CE,
        VEDIRECT_SOC,
        VEDIRECT_TTG,
        VEDIRECT_ALARM,
        VEDIRECT_BMV,
        VEDIRECT_FW,
        VEDIRECT_H1,
        VEDIRECT_H2,
        VEDIRECT_H3,
        VEDIRECT_H4,
        VEDIRECT_H5,
        VEDIRECT_H6,
        VEDIRECT_H7,
        VEDIRECT_H8,
        VEDIRECT_H9,
        VEDIRECT_H10,
        VEDIRECT_H11,
        VEDIRECT_H12,
        VEDIRECT_H15,
        VEDIRECT_H16,
        VEDIRECT_H17,
        VEDIRECT_H18,
        VEDIRECT_H19,
        VEDIRECT_H20,
        VEDIRECT_H21,
        VEDIRECT_H22,
        VEDIRECT_H23,
        VEDIRECT_ERR,
        VEDIRECT_CS,
        VEDIRECT_PID,
        VEDIRECT_SER,
        VEDIRECT_HSDS,
        VEDIRECT_MODE,
        VEDIRECT_RELAY
    )

    /**
     * Returns the output name only for an exact, case-sensitive match and null otherwise. For
     * example, "V" gives "BatteryVoltage", while "v", "Checksum" or any unlisted label gives null.
     */
    fun mapLabel(label: String): String? {
        return when (label) {
            VEDIRECT_V -> "BatteryVoltage"
            VEDIRECT_T -> "BatteryTemperature"
            VEDIRECT_I -> "BatteryCurrent"
            VEDIRECT_P -> "BatteryPower"

            VEDIRECT_CE -> "ConsumedAmpHours"

            VEDIRECT_SOC -> "StateOfCharge"
            VEDIRECT_TTG -> "TimeRemainingMinutes"
            VEDIRECT_ALARM -> "AlarmCondition"
            VEDIRECT_BMV -> "ModelDescription"
            VEDIRECT_FW -> "FirmwareVersion"

            VEDIRECT_H1 -> "DeepestDepthOfDischargeAmpHours"
            VEDIRECT_H2 -> "DepthOfLastDischargeAmpHours"
            VEDIRECT_H3 -> "DepthOfAverageDischargeAmpHours"
            VEDIRECT_H4 -> "ChargeCyclesCount"
            VEDIRECT_H5 -> "FullDischargeCount"
            VEDIRECT_H6 -> "CumulativeAmpHoursDrawn"
            VEDIRECT_H7 -> "MinBatteryVoltage"
            VEDIRECT_H8 -> "MaxBatteryVoltage"
            VEDIRECT_H9 -> "CurrentDischargeCycleDurationSeconds"
            VEDIRECT_H10 -> "AutomaticSynchronizationCount"
            VEDIRECT_H11 -> "LowMainVoltageAlarmCount"
            VEDIRECT_H12 -> "HighMainVoltageAlarmCount"
            VEDIRECT_H15 -> "MinAuxBatteryVoltage"
            VEDIRECT_H16 -> "MaxAuxBatteryVoltage"
            VEDIRECT_H17 -> "AmountDischargedEnergyKWh"
            VEDIRECT_H18 -> "AmountChargedEnergyKWh"
            VEDIRECT_H19 -> "YieldTotalKWh"
            VEDIRECT_H20 -> "YieldTodayKWh"
            VEDIRECT_H21 -> "MaxPowerTodayWatts"
            VEDIRECT_H22 -> "YieldYesterdayKWh"
            VEDIRECT_H23 -> "MaximumPowerYesterdayWatts"

            VEDIRECT_ERR -> "ErrorCode"
            VEDIRECT_CS -> "StateOfOperation"
            VEDIRECT_PID -> "ProductId"
            VEDIRECT_SER -> "SerialNumber"
            VEDIRECT_HSDS -> "DaySequenceNumber"
            VEDIRECT_MODE -> "DeviceMode"
            VEDIRECT_RELAY -> "RelayState"

            else -> null
        }
    }

    /**
     * Returns the parsed value with its point type, and scaling follows the unit in each
     * constant's comment. Milli-units are divided by 1000, so V "12590" becomes 12.59 and I "-100"
     * becomes -0.1. A DECIMAL result is always a Double, an INT32 result is an Int, and a STRING
     * result is the input text unchanged.
     */
    fun parseValue(label: String, value: String): Pair<Any, PointTypeDto> {
        try {
            when (label) {
                VEDIRECT_V -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_T -> {
                    if (value.contains("---")) {
                        return value to PointTypeDto.STRING
                    }
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_I -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_P -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                // CE, like H1, H2, H3, H6, H7, H8, H15 and H16, is divided by 1000, so "-5400"
                // becomes -5.4.
                VEDIRECT_CE -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H1 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H2 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H3 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                // Counts and plain-unit values (P, H4, H5, H9 to H12, H21, H23) are converted
                // without scaling, so "42" becomes 42.0.
                VEDIRECT_H4 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H5 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H6 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H7 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H8 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H9 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H10 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H11 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H12 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H15 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H16 -> {
                    return value.toDouble().div(1000) to PointTypeDto.DECIMAL
                }

                // H17 to H20 and H22 use a divisor of 100, so "1234" becomes 12.34.
                VEDIRECT_H17 -> {
                    return value.toDouble().div(100) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H18 -> {
                    return value.toDouble().div(100) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H19 -> {
                    return value.toDouble().div(100) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H20 -> {
                    return value.toDouble().div(100) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H21 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                VEDIRECT_H22 -> {
                    return value.toDouble().div(100) to PointTypeDto.DECIMAL
                }

                VEDIRECT_H23 -> {
                    return value.toDouble() to PointTypeDto.DECIMAL
                }

                // State of charge is divided by 10, so "876" becomes 87.6.
                VEDIRECT_SOC -> {
                    return value.toDouble().div(10) to PointTypeDto.DECIMAL
                }

                VEDIRECT_PID -> {
                    return value to PointTypeDto.STRING
                }

                VEDIRECT_BMV -> {
                    return value to PointTypeDto.STRING
                }

                // This is the only INT32 case. toInt accepts no fraction, so "120" gives 120, but
                // "120.5" throws and ends up as a STRING through the catch block.
                VEDIRECT_TTG -> {
                    return value.toInt() to PointTypeDto.INT32
                }

                VEDIRECT_ALARM -> {
                    return value to PointTypeDto.STRING
                }

                VEDIRECT_RELAY -> {
                    return value to PointTypeDto.STRING
                }
            }
            // Labels with no case above, such as FW, ERR, CS, SER#, HSDS, MODE or Checksum, land
            // here. A numeric value like CS "3" becomes 3.0 DECIMAL. A non-numeric one throws
            // NumberFormatException and is handled by the catch.
            return value.toDouble() to PointTypeDto.DECIMAL
        } catch (e: Exception) {
            log.error("VictronBmv: Protocol Error (Parsing [{}] [{}]) - {}", label, value, e.message)
            return value to PointTypeDto.STRING
        }
    }

}
