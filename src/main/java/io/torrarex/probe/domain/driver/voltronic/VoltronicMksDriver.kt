package io.torrarex.probe.domain.driver.voltronic

import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.driver.Status
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.domain.service.model.EventListener
import io.torrarex.probe.domain.service.model.EventModel

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZonedDateTime

import javax.annotation.PostConstruct

import org.apache.commons.codec.binary.Hex
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

private const val COMMA = ","

/**
 *
 * VoltronicMksDriver module implements communication with Voltronic inverters
 * via a Linux hidraw port.
 *
 */
@Component
@Scope("prototype")
class VoltronicMksDriver(override var device: DeviceModel) : PollingDriver(device), EventListener {

  override var updated: ZonedDateTime = ZonedDateTime.now()

  val log: Logger = LoggerFactory.getLogger(javaClass)

  private var batteryCurrentAh = 0.0

  /**
   * Estimated base load of the inverter in watts. It is added to positive and
   * subtracted from negative power readings to approximate the 'real' wattage.
   */
  private val inverterBaseLoad = 96.0
  private var batteryCapacityAh = 0.0

  // Example port argument: /dev/hidraw0
  private var port = "/dev/hidraw0"

  // InputStream and OutputStream used for communication.
  private lateinit var inputStream: FileInputStream
  private lateinit var outputStream: FileOutputStream

  @PostConstruct
  override fun init() {
    if (!device.enabled) {
      status = Status.DISABLED.toString()
      return
    }

    // Read parameters
    port = device.parameters["port"].toString()

    if (device.parameters.containsKey("batteryCapacityAh")) {
      batteryCapacityAh = device.parameters["batteryCapacityAh"]?.toString()?.toDouble()!!
    }

    // Allocate resources for communication.
    val inverter = File(port)
    outputStream = FileOutputStream(inverter)
    inputStream = FileInputStream(inverter)
  }

  override fun process() {
    // Check if the driver is enabled in the configuration before proceeding.
    if (!device.enabled) {
      return
    }

    // Create a time mark before executing the code.
    val startTime = Instant.now().toEpochMilli()

    // Create measurement point storage.
    val points = mutableListOf<PointDto>()

    // Execute commands and capture results to storage.
    val qmodResponse = query(QmodCommandRequest())
    points.add(PointDto("InverterMode", qmodResponse.mode, PointTypeDto.STRING))

    val qpigsResponse = query(QpigsCommandRequest())
    update(qpigsResponse, points)

    // Create a time mark after execution is complete.
    val endTime = Instant.now().toEpochMilli()

    // Calculate cumulative status information from existing data.
    calculateCumulative(qpigsResponse, points)

    // Set the telemetry measurement to the results from this execution.
    telemetry.measurement = MeasurementDto(
      // The duration of execution in milliseconds.
      endTime - startTime,

      // Time measurement was captured.
      Instant.now().toEpochMilli(),

      // Point output.
      points
    )
  }

  private fun calculateCumulative(qpigsResponse: QpigsCommandResponse, points: MutableList<PointDto>) {
    val data = qpigsResponse.data
    if (data != null) {
      // Amp hours transferred during this polling interval.
      val amps = data.batteryCurrent
      val deltaHours = (device.interval / 1000) / 3600.0
      val deltaAh = (amps * deltaHours)

      // Update battery level estimate by coulomb counting.
      batteryCurrentAh += deltaAh
      if (batteryCurrentAh + batteryCapacityAh > batteryCapacityAh) {
        batteryCurrentAh = 0.0
      }

      // Calculate battery charge using coulomb count.
      val batterySoc = (batteryCurrentAh + batteryCapacityAh) / batteryCapacityAh

      // Add the results to the measurement points; without a capacity there is no state of charge.
      points.add(PointDto("BatteryChargeAh", batteryCurrentAh, PointTypeDto.DECIMAL))
      if (batteryCapacityAh > 0) points.add(PointDto("BatterySoC", batterySoc, PointTypeDto.DECIMAL))
      points.add(PointDto("BatteryCapacityAh", batteryCapacityAh, PointTypeDto.DECIMAL))
    }
  }

  override fun validate() {}

  private fun query(qmodCommandRequest: QmodCommandRequest): QmodCommandResponse {
    return QmodCommandResponse(query(qmodCommandRequest.toByteBuffer()))
  }

  private fun update(qpigsResponse: QpigsCommandResponse, points: MutableList<PointDto>) {
    // Abort if no data received.
    if (qpigsResponse.data == null) return

    // Calculate 'real' watt values.
    val loadPowerReal = calculateLoadPowerReal(qpigsResponse)
    val batteryPowerReal = calculateBatteryPowerReal(qpigsResponse)
    val gridPowerReal = calculateGridPowerReal(qpigsResponse)

    // Readings
    points.add(PointDto("GridVolts", qpigsResponse.data!!.gridVoltage, PointTypeDto.DECIMAL))
    points.add(PointDto("GridFrequency", qpigsResponse.data!!.gridFrequency, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadVoltage", qpigsResponse.data!!.loadVoltage, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadFrequency", qpigsResponse.data!!.loadFrequency, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadPower", qpigsResponse.data!!.loadPower, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadPowerReal", loadPowerReal, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadPercent", qpigsResponse.data!!.loadPercent, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryVolts", qpigsResponse.data!!.batteryVoltage, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryAmps", qpigsResponse.data!!.batteryCurrent, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryPower", qpigsResponse.data!!.batteryPower, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryPowerReal", batteryPowerReal, PointTypeDto.DECIMAL))
    points.add(PointDto("BatterySocEstimate", qpigsResponse.data!!.batteryCapacity, PointTypeDto.DECIMAL))
    points.add(PointDto("Temperature", qpigsResponse.data!!.heatsinkTemperature, PointTypeDto.DECIMAL))
    points.add(PointDto("GridPower", qpigsResponse.data!!.gridPower, PointTypeDto.DECIMAL))
    points.add(PointDto("GridPowerReal", gridPowerReal, PointTypeDto.DECIMAL))
    points.add(PointDto("MpptVolts", qpigsResponse.data!!.mpptVoltage1, PointTypeDto.DECIMAL))
    points.add(PointDto("MpptPower", qpigsResponse.data!!.mpptPower1, PointTypeDto.DECIMAL))
    points.add(PointDto("LoadVolts", qpigsResponse.data!!.loadVoltage, PointTypeDto.DECIMAL))
    points.add(PointDto("AcChargeEnabled", qpigsResponse.data!!.acChargeEnabled, PointTypeDto.INT32))
    points.add(PointDto("BatteryChargeCurrent", qpigsResponse.data!!.batteryChargeCurrent, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryDischargeCurrent", qpigsResponse.data!!.batteryDischargeCurrent, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryVoltsOffset", qpigsResponse.data!!.batteryVoltageOffset, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryVoltsScc1", qpigsResponse.data!!.batteryVoltageScc1, PointTypeDto.DECIMAL))
    points.add(PointDto("BatteryVoltageSteadyUnderCharge", qpigsResponse.data!!.batteryVoltageSteadyUnderCharge, PointTypeDto.INT32))
    points.add(PointDto("BusDcVoltage", qpigsResponse.data!!.busDcVoltage, PointTypeDto.DECIMAL))
    points.add(PointDto("ChargingFloatMode", qpigsResponse.data!!.chargingFloatMode, PointTypeDto.INT32))
    points.add(PointDto("ChargingStatus", qpigsResponse.data!!.chargingStatus, PointTypeDto.INT32))
    points.add(PointDto("ConfigurationUpdated", qpigsResponse.data!!.configurationUpdated, PointTypeDto.INT32))
    points.add(PointDto("EepromVersion", qpigsResponse.data!!.eepromVersion, PointTypeDto.STRING))
    points.add(PointDto("PowerSwitchState", qpigsResponse.data!!.powerSwitchState, PointTypeDto.INT32))
    points.add(PointDto("SbuPriorityVersion", qpigsResponse.data!!.sbuPriorityVersion, PointTypeDto.INT32))
  }

  private fun calculateGridPowerReal(qpigsResponse: QpigsCommandResponse): Double {
    return when {
      qpigsResponse.data!!.gridPower > 0  -> qpigsResponse.data!!.gridPower + inverterBaseLoad
      qpigsResponse.data!!.gridPower == 0.0 -> 0.0
      else                                -> qpigsResponse.data!!.gridPower - inverterBaseLoad
    }
  }

  private fun calculateBatteryPowerReal(qpigsResponse: QpigsCommandResponse): Double {
    return when {
      qpigsResponse.data!!.batteryPower > 0  -> qpigsResponse.data!!.batteryPower + inverterBaseLoad
      qpigsResponse.data!!.batteryPower == 0.0 -> 0.0
      else                                   -> qpigsResponse.data!!.batteryPower - inverterBaseLoad
    }
  }

  private fun calculateLoadPowerReal(qpigsResponse: QpigsCommandResponse): Double {
    return when {
      qpigsResponse.data!!.loadPower > 0  -> qpigsResponse.data!!.loadPower + inverterBaseLoad
      qpigsResponse.data!!.loadPower == 0.0 -> 0.0
      else                                -> qpigsResponse.data!!.loadPower - inverterBaseLoad
    }
  }

  private fun query(command: QpigsCommandRequest): QpigsCommandResponse {
    return QpigsCommandResponse(query(command.toByteBuffer()))
  }

  /**
   * This method executes communication commands
   * with the Voltronic inverter hardware.
   */
  private fun query(commandBuffer: ByteBuffer): ByteArray {
    // Begin exception handling.
    return try {
      // Write the command to the inverter.
      log.debug("VoltronicMKS: Write: [${commandBuffer.array().size}] [UTF8] [${String(commandBuffer.array(), Charsets.UTF_8)}]")
      log.debug("VoltronicMKS: Write: [${commandBuffer.array().size}] [ HEX] [0x${(String(Hex.encodeHex(commandBuffer.array()))).uppercase()}]")
      outputStream.write(commandBuffer.array())
      outputStream.flush()

      // Read the response from the inverter.
      val response = (BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).readLine()).toByteArray(Charsets.UTF_8)

      // Confirm the proper start bytes.
      if (response[0].toInt().toChar() != '(') {
        throw VoltronicReadException("Invalid start bytes.")
      }

      // Confirm that the read did not receive an error response.
      if (String(response, Charsets.UTF_8).contains("(NAK")) {
        throw VoltronicReadException("NAK - Invalid Command.")
      }

      // Log the read.
      log.debug("VoltronicMKS: Read : [${response.size}] [UTF8] [${String(response, Charsets.UTF_8)}]")
      log.debug("VoltronicMKS: Read : [${response.size}] [ HEX] [0x${Hex.encodeHexString(response)}]")

      // Return the read data to the main program.
      response
    } catch (e: IOException) {
      // There was an I/O exception, close all streams and attempt to init() the module.
      inputStream.close()
      outputStream.close()
      Thread.sleep(1000)
      init()
      ByteArray(0)

    } catch (v: VoltronicException) {
      // There was an exception during communication.
      log.error("VoltronicMKS: Query Exception [${String(commandBuffer.array(), Charsets.UTF_8)}] - ${v.message}")
      ByteArray(0)

    } catch (e: Exception) {
      // There was an uncaught exception during communication.
      log.error("VoltronicMKS: Query [${String(commandBuffer.array(), Charsets.UTF_8)}] Exception - ${e.message}", e)

      ByteArray(0)
    }
  }

  // ----------------------------------------------------------------------------
  // DEVICE EVENT IMPLEMENTATION
  // ----------------------------------------------------------------------------

  override fun onEventReceived(event: EventModel) {
    // Check if event is for this device.
    if (event.topic == device.name + "/command/request") {
      processAnonymousCommandRequest(event)
    }
  }

  private fun processAnonymousCommandRequest(event: EventModel) {
    // Send event object as command request.
    query(AnonymousCommandRequest(event.payload))
  }

  private fun query(anonymousCommandRequest: AnonymousCommandRequest): AnonymousCommandResponse {
    return AnonymousCommandResponse(query(anonymousCommandRequest.toByteBuffer()))
  }

  override fun subscribeTopic(event: EventModel): Boolean {
    return (event.topic!!.contains("command/request") && !event.topic!!.contains("command/response"))
  }

}
