/*
 * Parses a space-separated rating reply into a VoltronicQpiri record in the constructor, reading
 * 24 fields by position after dropping the first byte. Numeric fields become Double or Int, while
 * codes such as the battery type and the source priorities stay raw strings. An empty reply leaves
 * data null. Short or malformed replies make the constructor throw.
 */
package io.torrarex.probe.domain.driver.voltronic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("UNUSED_VARIABLE")
class QpiriCommandResponse(response: ByteArray) : VoltronicCommandResponse(response) {
    val log: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Null only for an empty reply.
     */
    var data: VoltronicQpiri? = null

    init {
        if (response.isNotEmpty()) {
            val buffer = response.copyOfRange(1, response.size)
            // At least 94 bytes must follow the first byte, or a VoltronicParseException is thrown
            // before any field is read.
            if (buffer.size < 94) {
                throw VoltronicParseException(
                    "QpiriCommandResponse - Invalid Data Length [${response.size}] expecting 94, " +
                            "raw: [${String(response, Charsets.UTF_8)}]"
                )
            }

            // Single-space split. Fields 0 to 23 must all exist, or indexing throws.
            val values = String(buffer).split(" ")
            log.trace("QpiriCommandResponse: raw=[$values]")

            val gridRatingVoltage = values[0].toDouble()
            val gridRatingCurrent = values[1].toDouble()
            val loadOutputRatingVoltage = values[2].toDouble()
            val loadOutputRatingFrequency = values[3].toDouble()
            val loadOutputRatingCurrent = values[4].toDouble()
            // toInt rejects decimal text, so a value such as 1000.0 here throws
            // NumberFormatException, although the Double fields above would accept it.
            val loadOutputRatingApparentPower = values[5].toInt()
            val loadOutputRatingActivePower = values[6].toInt()
            val batteryRatingVoltage = values[7].toDouble()
            val batteryReChargeVoltage = values[8].toDouble()
            val batteryUnderVoltage = values[9].toDouble()
            val batteryBulkVoltage = values[10].toDouble()
            val batteryFloatVoltage = values[11].toDouble()
            // Kept as the raw text code, not mapped to a name.
            val batteryType = values[12]

            // The current limits are also read as whole numbers.
            val gridChargingCurrentMax = values[13].toInt()
            val chargingCurrentMax = values[14].toInt()
            val inputVoltageRange = values[15]
            val outputSourcePriority = values[16]
            val chargerSourcePriority = values[17]

            val parallelMaxNum = values[18].toInt()
            val machineType = values[19]
            val topology = values[20]
            val outputMode = values[21]
            val pvOkCondition = values[22]
            val pcPowerBalance = values[23]

            // Assigned only after every field has parsed, so a failure part way through yields no
            // record.
            data = VoltronicQpiri(
                gridRatingVoltage = gridRatingVoltage,
                gridRatingCurrent = gridRatingCurrent,
                loadOutputRatingVoltage = loadOutputRatingVoltage,
                loadOutputRatingFrequency = loadOutputRatingFrequency,
                loadOutputRatingCurrent = loadOutputRatingCurrent,
                loadOutputRatingApparentPower = loadOutputRatingApparentPower,
                loadOutputRatingActivePower = loadOutputRatingActivePower,
                batteryRatingVoltage = batteryRatingVoltage,
                batteryReChargeVoltage = batteryReChargeVoltage,
                batteryUnderVoltage = batteryUnderVoltage,
                batteryBulkVoltage = batteryBulkVoltage,
                batteryFloatVoltage = batteryFloatVoltage,
                batteryType = batteryType,
                gridChargingCurrentMax = gridChargingCurrentMax,
                chargingCurrentMax = chargingCurrentMax,
                inputVoltageRange = inputVoltageRange,
                outputSourcePriority = outputSourcePriority,
                chargerSourcePriority = chargerSourcePriority,
                parallelMaxNum = parallelMaxNum,
                machineType = machineType,
                topology = topology,
                outputMode = outputMode,
                pvOkCondition = pvOkCondition,
                pvPowerBalance = pcPowerBalance)
        }
    }


    override fun toString(): String {
        return "QpiriCommandResponse(data=$data)"
    }

}
