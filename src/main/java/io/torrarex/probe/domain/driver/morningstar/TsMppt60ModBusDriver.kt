/*
 * Reads a charge controller's holding registers over Modbus TCP and publishes them as one
 * measurement of named points per poll. init builds the ModbusTcpMaster from the device
 * parameters. process connects when the connected flag is false, calls queryAllRegisters and
 * disconnects in finally. Each register address comes from a TsMppt60Protocol constant and is
 * fetched by its own blocking single-register request. The two scale values read first turn later
 * raw counts into scaled values, and process logs and then rethrows any failure so the caller sees
 * it.
 */
package io.torrarex.probe.domain.driver.morningstar

import com.digitalpetri.modbus.master.ModbusTcpMaster
import com.digitalpetri.modbus.master.ModbusTcpMasterConfig
import com.digitalpetri.modbus.requests.ReadHoldingRegistersRequest
import com.digitalpetri.modbus.responses.ReadHoldingRegistersResponse
import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import io.torrarex.probe.domain.service.model.DeviceModel
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CompletionException
import java.util.concurrent.Executors
import javax.annotation.PostConstruct
import kotlin.math.pow
import org.apache.commons.codec.binary.Hex
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope: Spring makes a new instance per lookup, so each device has its own master and
 * connected flag.
 */
@Component
@Scope("prototype")
class TsMppt60ModBusDriver(device: DeviceModel) : PollingDriver(device) {

    override var device: DeviceModel = device
    private var hostname: String
    var port: Int = 502
    /**
     * Changed only by the connect and disconnect callbacks, which may run after those methods
     * return.
     */
    private var connected: Boolean = false
    private lateinit var master: ModbusTcpMaster
    override var updated: ZonedDateTime = ZonedDateTime.now()
    val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * hostname has no initializer, so it gets a placeholder here. init overwrites it from the
     * device parameters.
     */
    init {
        this.hostname = "localhost"
    }

    @PostConstruct
    override fun init() {
        // A missing or non-string hostname fails this cast. The port goes through toString, so 502
        // and "502" both parse, while a missing port fails in toInt.
        hostname = device.parameters["hostname"] as String
        port = device.parameters["port"].toString().toInt()

        // Each init creates a new cached thread pool and a random instance id. The device timeout
        // is taken as milliseconds.
        val config: ModbusTcpMasterConfig = ModbusTcpMasterConfig.Builder(hostname)
                .setPort(port)
                .setExecutor(Executors.newCachedThreadPool())
                .setTimeout(Duration.ofMillis(device.timeout))
                .setInstanceId(UUID.randomUUID().toString())
                .build()

        master = ModbusTcpMaster(config)
    }

    /**
     * Returns the value of one holding register read from unit 1, blocking on join until the reply
     * arrives or the timeout fails it.
     */
    fun queryRegister(address: Int): Int {
        // Used only to log the address as eight hex digits, for example 61 as 0x0000003D.
        val addressBuffer = ByteBuffer.allocate(4).putInt(address).array()
        try {
            log.debug("Request: address=[0x${String(Hex.encodeHex(addressBuffer))}]")
            val response = master.sendRequest<ReadHoldingRegistersResponse>(ReadHoldingRegistersRequest(address, 1), 1)
                    .join()

            // Copies the bytes out through duplicate, which leaves the original reader index
            // alone. Only then is the response released, since a released buffer may not be read.
            val responseBuffer = ByteArray(response.registers.readableBytes())
            response.registers.duplicate().readBytes(responseBuffer)
            response.release()

            // A two-byte register is sign-extended from a short, so FF FE becomes -2, and masking
            // with 0xFFFF in the caller turns it into 65534. A four-byte reply is read as an int.
            // Any other length logs a warning and returns 0 rather than failing the poll.
            val value: Int = when (responseBuffer.size) {
                2 -> ByteBuffer.wrap(responseBuffer).short.toInt()
                4 -> ByteBuffer.wrap(responseBuffer).int
                else -> {
                    log.warn("Response Buffer Overflow: dataLength=[${responseBuffer.size}]")
                    return 0
                }
            }
            log.debug("Response: data=[$value]")
            return value
        } catch (e: ClosedChannelException) {
            /* re-throw for handling upstream */
            throw e
        } catch (e: CompletionException) {
            /* re-throw for handling upstream */
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged here with the register address before being rethrown.
            // join failures arrive as CompletionException and skip this log.
            log.error("Query Register address=[0x${String(Hex.encodeHex(addressBuffer))}] Exception - [${e.message}]", e)
            throw e
        }
    }

    /**
     * connected is cleared only on a successful disconnect. On failure it stays as it was.
     */
    private fun disconnect() {
        master.disconnect().whenComplete { m, e ->
            if (e == null) {
                connected = false
                log.debug("Disconnected ${m.config.address}:${m.config.port}")
            }
        }
    }

    /**
     * Does not wait: the flag becomes true or false later in the callback, and the next poll
     * retries when it is false.
     */
    private fun connect() {
        master.connect().whenComplete { m, e ->
            if (e == null) {
                log.debug("Connected ${m.config.address}:${m.config.port}")
                connected = true
            } else {
                connected = false
                log.error("Connect Exception ${e.message}")
            }
        }
    }

    /**
     * A disabled device skips the poll and leaves the last measurement as it was. Failures are
     * logged once here and rethrown to the caller, after finally has disconnected. The measurement
     * is not replaced, because queryAllRegisters never reaches its assignment.
     */
    override fun process() {

        if (!device.enabled) {
            return
        }

        System.gc()

        try {
            // connect returns before the connection is open, so the register reads begin straight
            // away.
            if (!connected) connect()
            queryAllRegisters()
        } catch (e: CompletionException) {
            log.warn("Poll Completion Exception - [${e.message}]"); throw e
        } catch (e: Exception) {
            log.error("Poll Exception - [${e.message}]", e); throw e
        } finally {
            disconnect()
        }
    }

    override fun validate() {
    }

    override fun destroy() {
    }

    private fun queryAllRegisters() {
        val start = Instant.now().toEpochMilli()
        val points = mutableListOf<PointDto>()

        // V_PU
        val vPuHi = queryRegister(TsMppt60Protocol.V_PU_HI)
        points.add(PointDto("V_PU_HI", vPuHi, PointTypeDto.INT32))

        // Masked to 0..65535 so the low word always adds a non-negative fraction.
        val vPuLo = queryRegister(TsMppt60Protocol.V_PU_LO) and 0xFFFF
        points.add(PointDto("V_PU_LO", vPuLo, PointTypeDto.INT32))

        // High word plus low word over 65536: high 48 with low 16384 gives 48.25.
        val vPu = vPuHi + (vPuLo / 2.0.pow(16.0))
        points.add(PointDto("V_PU", vPu, PointTypeDto.DECIMAL))

        // I_PU
        val iPuHi = queryRegister(TsMppt60Protocol.I_PU_HI)
        points.add(PointDto("I_PU_HI", iPuHi, PointTypeDto.INT32))

        val iPuLo = queryRegister(TsMppt60Protocol.I_PU_LO) and 0xFFFF
        points.add(PointDto("I_PU_LO", iPuLo, PointTypeDto.INT32))

        val iPu = iPuHi + (iPuLo / 2.0.pow(16.0))
        points.add(PointDto("I_PU", iPu, PointTypeDto.DECIMAL))

        // Validate Units
        if (vPu > 0 && iPu > 0) {

            // Reached only when both scales are positive. Otherwise the measurement holds just the
            // six scale points.
            val softwareVersion = queryRegister(TsMppt60Protocol.VER_SW)
            points.add(PointDto("softwareVersion", softwareVersion, PointTypeDto.STRING))

            val adcVbFMed: Int =  queryRegister(TsMppt60Protocol.ADC_VB_F_MED)
            // Raw count times vPu / 32768: 16384 with vPu 48.25 gives 24.125.
            val batteryVoltageFiltered: Double = adcVbFMed * vPu * 2.0.pow(-15.0)
            points.add(PointDto("batteryVoltageFiltered", batteryVoltageFiltered, PointTypeDto.DECIMAL))

            val adcVbTermF: Int = queryRegister(TsMppt60Protocol.ADC_VB_TERM)
            val batteryTerminalVoltage: Double = adcVbTermF * vPu * 2.0.pow(-15.0)
            points.add(PointDto("batteryTerminalVoltage", batteryTerminalVoltage, PointTypeDto.DECIMAL))

            val adcVbsF: Int = queryRegister(TsMppt60Protocol.ADC_VBS_F)
            val batterySenseVoltage: Double = adcVbsF * vPu * 2.0.pow(-15.0)
            points.add(PointDto("batterySenseVoltage", batterySenseVoltage, PointTypeDto.DECIMAL))

            val adcVaF: Int = queryRegister(TsMppt60Protocol.ADC_VA_F)
            val arrayVoltageFiltered: Double = adcVaF * vPu * 2.0.pow(-15.0)
            points.add(PointDto("arrayVoltageFiltered", arrayVoltageFiltered, PointTypeDto.DECIMAL))

            val adcIbFShadow: Int = queryRegister(TsMppt60Protocol.ADC_IB_F_SHADOW)
            // Currents use iPu the same way: 8192 with iPu 80 gives 20.0.
            val batteryCurrentFiltered: Double = adcIbFShadow * iPu * 2.0.pow(-15.0)
            points.add(PointDto("batteryCurrentFiltered", batteryCurrentFiltered, PointTypeDto.DECIMAL))

            val adcIaFShadow: Int = queryRegister(TsMppt60Protocol.ADC_IA_F_SHADOW)
            val arrayCurrentFiltered: Double = adcIaFShadow * iPu * 2.0.pow(-15.0)
            points.add(PointDto("arrayCurrentFiltered", arrayCurrentFiltered, PointTypeDto.DECIMAL))

            val adcP12: Int = queryRegister(TsMppt60Protocol.ADC_P12_F)
            // Supply and reference readings use fixed multipliers rather than the scales, so a
            // count of 32768 gives exactly the multiplier, 18.612 here.
            val powerSupply12Volt: Double = adcP12 * 18.612 * 2.0.pow(-15.0)
            points.add(PointDto("powerSupply12Volt", powerSupply12Volt, PointTypeDto.DECIMAL))

            val adcP3: Int = queryRegister(TsMppt60Protocol.ADC_P3_F)
            val powerSupply3Volt: Double = adcP3 * 6.6 * 2.0.pow(-15.0)
            points.add(PointDto("powerSupply3Volt", powerSupply3Volt, PointTypeDto.DECIMAL))

            val adcPMeterF: Int = queryRegister(TsMppt60Protocol.ADC_PMETER_F)
            val meterbusVoltageFiltered: Double = adcPMeterF * 18.612 * 2.0.pow(-15.0)
            points.add(PointDto("meterbusVoltageFiltered", meterbusVoltageFiltered, PointTypeDto.DECIMAL))

            val adcP18F: Int = queryRegister(TsMppt60Protocol.ADC_P18_F)
            val powerSupply1_8Volt: Double = adcP18F * 3.2 * 2.0.pow(-15.0)
            points.add(PointDto("powerSupply1.8Volt", powerSupply1_8Volt, PointTypeDto.DECIMAL))

            val adcVRef: Int = queryRegister(TsMppt60Protocol.ADC_V_REF)
            val referenceVoltage: Double = adcVRef * 3.2  * 2.0.pow(-15.0)
            points.add(PointDto("referenceVoltage", referenceVoltage, PointTypeDto.DECIMAL))

            // Temperatures keep the signed raw value without scaling.
            val tHs: Int = queryRegister(TsMppt60Protocol.T_HS)
            points.add(PointDto("heatsinkTemperatureCelsius", tHs, PointTypeDto.INT32))

            val tRts: Int = queryRegister(TsMppt60Protocol.T_RTS)
            points.add(PointDto("rtsTemperatureCelsius", tRts, PointTypeDto.INT32))

            val tBatt: Int = queryRegister(TsMppt60Protocol.T_BATT)
            points.add(PointDto("batteryTemperatureCelsius", tBatt, PointTypeDto.INT32))

            val adcVbF1m: Int = queryRegister(TsMppt60Protocol.ADC_VB_F_1M)
            val batteryVoltage1Min: Double = adcVbF1m * vPu * 2.0.pow(-15.0)
            points.add(PointDto("batteryVoltage1Min", batteryVoltage1Min, PointTypeDto.DECIMAL))

            val adcIbF1m: Int = queryRegister(TsMppt60Protocol.ADC_IB_F_1M)
            val chargingCurrent1Min: Double = adcIbF1m * iPu * 2.0.pow(-15.0)
            points.add(PointDto("chargingCurrent1Min", chargingCurrent1Min, PointTypeDto.DECIMAL))

            val ledState: Int = queryRegister(TsMppt60Protocol.LED_STATE)
            points.add(PointDto("ledState", ledState, PointTypeDto.STRING))
            // The display point comes from passing the raw number as text to the protocol parser.
            // The raw value is kept too.
            points.add(PointDto("ledStateDisplay", TsMppt60Protocol.parseLedStateDisplay(ledState.toString()), PointTypeDto.STRING))

            val chargeState: Int = queryRegister(TsMppt60Protocol.CHARGE_STATE)
            points.add(PointDto("chargeState", chargeState, PointTypeDto.STRING))
            points.add(PointDto("chargeStateDisplay", TsMppt60Protocol.parseChargingStateDisplay(chargeState.toString()), PointTypeDto.STRING))

            val powerOutShadow: Int = queryRegister(TsMppt60Protocol.POWER_OUT_SHADOW) and 0xFFFF
            // Power uses both scales over 131072: 2048 with vPu 48.25 and iPu 80 gives 2048 * 3860
            // / 131072 = 60.3125.
            val mpptOutputPower: Double = powerOutShadow * vPu * iPu * 2.0.pow(-17.0)
            points.add(PointDto("mpptOutputPower", mpptOutputPower, PointTypeDto.DECIMAL))

            val powerInShadow: Int = queryRegister(TsMppt60Protocol.POWER_IN_SHADOW) and 0xFFFF
            val mpptInputPower: Double = powerInShadow * vPu * iPu * 2.0.pow(-17.0)
            points.add(PointDto("mpptInputPower", mpptInputPower, PointTypeDto.DECIMAL))

            val sweepPinMax: Int = queryRegister(TsMppt60Protocol.SWEEP_PIN_MAX) and 0xFFFF
            val mpptMaxPowerSweep: Double = sweepPinMax * vPu * iPu * 2.0.pow(-17.0)
            points.add(PointDto("mpptMaxPowerSweep", mpptMaxPowerSweep, PointTypeDto.DECIMAL))

            val sweepVmp: Int = queryRegister(TsMppt60Protocol.SWEEP_VMP)
            // Sweep voltages scale like the other voltages and are not masked, so a set top bit
            // reads as negative.
            val mpptVmpSweep: Double = sweepVmp * vPu * 2.0.pow(-15.0)
            points.add(PointDto("mpptVmpSweep", mpptVmpSweep, PointTypeDto.DECIMAL))

            val sweepVoc: Int = queryRegister(TsMppt60Protocol.SWEEP_VOC)
            val mpptVocSweep: Double = sweepVoc * vPu * 2.0.pow(-15.0)
            points.add(PointDto("mpptVocSweep", mpptVocSweep, PointTypeDto.DECIMAL))
        }

        // Duration and timestamp come from two separate clock reads. The whole list replaces the
        // previous measurement.
        telemetry.measurement = MeasurementDto(Instant.now().toEpochMilli() - start, Instant.now().toEpochMilli(), points)
    }
}
