/*
 * Polls a charge controller over Modbus TCP and turns its holding registers into named measurement
 * points. init builds one ModbusTcpMaster from the device's hostname, port and timeout. process
 * connects when the connected flag is false, runs queryAllRegisters and disconnects in a finally
 * block. queryAllRegisters reads the two voltage and two current scale registers first, because
 * every later voltage, current and power value is a raw count multiplied by those scales, and the
 * finished list becomes the measurement on telemetry.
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
 * Prototype scope makes Spring build a new instance on each lookup, so the connection fields below
 * belong to one device.
 */
@Component
@Scope("prototype")
class TsMppt60ModBusDriver(device: DeviceModel) : PollingDriver(device) {

    private var hostname = "localhost"
    private var port = 502
    /**
     * Written only inside the connect and disconnect completion callbacks, so it can change after
     * the call that started them has returned.
     */
    private var connected = false
    override var device = device
    override var updated: ZonedDateTime = ZonedDateTime.now()
    val log: Logger = LoggerFactory.getLogger(this.javaClass)
    private lateinit var master: ModbusTcpMaster

    @PostConstruct
    override fun init() {
        // A missing or non-string hostname makes this cast throw. The port goes through toString,
        // so 502 and "502" both parse, while a missing port fails in toInt.
        hostname = device.parameters["hostname"] as String
        port = device.parameters["port"].toString().toInt()
        // Auto-connect lets a request open the connection itself. Each init creates a fresh cached
        // thread pool and a random instance id, and the device timeout is read as milliseconds.
        val config: ModbusTcpMasterConfig = ModbusTcpMasterConfig.Builder(hostname)
                .setPort(port)
                .setAutoConnect(true)
                .setExecutor(Executors.newCachedThreadPool())
                .setTimeout(Duration.ofMillis(device.timeout))
                .setInstanceId(UUID.randomUUID().toString())
                .build()
        master = ModbusTcpMaster(config)
    }

    /**
     * Reads one holding register from unit 1 and blocks on join until the reply arrives or the
     * master's timeout fails it.
     */
    fun queryRegister(address: Int) : Int {
        // The address is packed big-endian into four bytes only for hex logging, so address 24 is
        // logged as 0x00000018.
        var addressBuffer = ByteBuffer.allocate(4).putInt(address).array()
        try {
            log.debug("Request: address=[0x${String(Hex.encodeHex(addressBuffer))}]")
            val buf = ByteBuffer.wrap(addressBuffer)
            val res: ReadHoldingRegistersResponse = master.sendRequest<ReadHoldingRegistersResponse>(ReadHoldingRegistersRequest(buf.getInt(), 1), 1).join()
            var count = 0
            // The bytes are copied out before release, since a released buffer may not be read.
            // Reading through duplicate leaves the response's own reader index untouched.
            val responseBuffer = ByteArray(res.registers.readableBytes())
            res.registers.duplicate().readBytes(responseBuffer)
            res.release()
            // One register is two bytes read as a signed short, so bytes FF FF give -1, and
            // callers mask low words with 0xFFFF to get 65535. A four-byte reply is read as one
            // int. Any other length logs a warning and yields 0.
            count = when(responseBuffer.size) {
                2 -> ByteBuffer.wrap(responseBuffer).short.toInt()
                4 -> ByteBuffer.wrap(responseBuffer).int
                else -> {
                    log.warn("Response Buffer Overflow: dataLength=[${responseBuffer.size}]")
                    return 0
                }
            }
            log.debug("Response: data=[$count]")
            return count
        } catch (ce: ClosedChannelException) {
            throw ce
        } catch (ce: CompletionException) {
            throw ce
        } catch (ex: Exception) {
            log.error("Query Register address=[0x${String(Hex.encodeHex(addressBuffer))}] Exception - [${ex.message}]", ex)
            throw ex
        }

    }

    /**
     * The flag is cleared only when the disconnect succeeds. A failed disconnect leaves connected
     * true, so the next process skips connect.
     */
    private fun disconnect() {
        master.disconnect().whenComplete{ m, ex ->
            if(ex == null) {
                this.connected = false
                log.debug("Disconnected ${m.config.address}:${m.config.port}")
            }
        }
    }

    /**
     * Returns at once and updates the flag later in the callback. A failed connect sets it false,
     * so the next poll calls connect again.
     */
    private fun connect() {
        master.connect().whenComplete{ m, ex ->
            if(ex == null) {
                log.debug("Connected ${m.config.address}:${m.config.port}")
                this.connected = true
            } else {
                this.connected = false
                log.error("Connect Exception ${ex.message}")
            }
        }
    }

    /**
     * A disabled device returns before touching the connection or the measurement. Any failure is
     * logged and swallowed, so callers see a normal return while telemetry keeps its previous
     * measurement. The finally block disconnects after every enabled poll.
     */
    override fun process() {
        if(!device.enabled) {
            return
        }
        System.gc()
        try {
            // connect does not wait for the connection, so queryAllRegisters starts at once and
            // relies on the auto-connect set in init.
            if (!this.connected){ this.connect() }
            queryAllRegisters()
        } catch (completionException: CompletionException) {
            log.warn("Poll Completion Exception - [${completionException.message}]")
            return
        } catch (ex: Exception){
            log.error("Poll Exception - [${ex.message}]", ex)
            return
        } finally {
            this.disconnect()
        }
    }

    override fun validate() {
    }

    private fun queryAllRegisters() {
        // Holds the start time here and is overwritten with the duration once the reads finish.
        var elapsed = Instant.now().toEpochMilli()
        var points = mutableListOf<PointDto>()
        var vPuHi = queryRegister(0)
        points.add(PointDto("V_PU_HI", vPuHi, PointTypeDto.INT32))
        var vPuLo = queryRegister(1) and 0xFFFF
        points.add(PointDto("V_PU_LO", vPuLo, PointTypeDto.INT32))
        // The scale is the high word plus the low word as a fraction of 65536: high 180 and low
        // 32768 give 180.5.
        var vPu = vPuHi + (vPuLo / 2.0.pow(16))
        points.add(PointDto("V_PU", vPu, PointTypeDto.DECIMAL))
        var iPuHi = queryRegister(2)
        points.add(PointDto("I_PU_HI", iPuHi, PointTypeDto.INT32))
        var iPuLo = queryRegister(3) and 0xFFFF
        points.add(PointDto("I_PU_LO", iPuLo, PointTypeDto.INT32))
        var iPu = iPuHi + (iPuLo / 2.0.pow(16))
        points.add(PointDto("I_PU", iPu, PointTypeDto.DECIMAL))
        // If either scale is zero or negative, only the six scale points are stored and no further
        // register is read.
        if(vPu > 0 && iPu > 0) {
            val softwareVersion = queryRegister(4)
            points.add(PointDto("softwareVersion", softwareVersion, PointTypeDto.STRING))
            val adcVbFMed = queryRegister(24)
            // Voltages scale a raw count by vPu / 32768: a count of 4096 with vPu 180 gives 4096 *
            // 180 / 32768 = 22.5.
            val batteryVoltageFiltered =  (adcVbFMed) * vPu * 2.0.pow(-15)
            points.add(PointDto("batteryVoltageFiltered", batteryVoltageFiltered, PointTypeDto.DECIMAL))
            val adcVbTermF = queryRegister(25)
            val batteryTerminalVoltage =  (adcVbTermF) * vPu * 2.0.pow(-15)
            points.add(PointDto("batteryTerminalVoltage", batteryTerminalVoltage, PointTypeDto.DECIMAL))
            val adcVbsF = queryRegister(26)
            val batterySenseVoltage =  (adcVbsF) * vPu * 2.0.pow(-15)
            points.add(PointDto("batterySenseVoltage", batterySenseVoltage, PointTypeDto.DECIMAL))
            val adcVaF = queryRegister(27)
            val arrayVoltageFiltered =  (adcVaF) * vPu * 2.0.pow(-15)
            points.add(PointDto("arrayVoltageFiltered", arrayVoltageFiltered, PointTypeDto.DECIMAL))
            val adcIbFShadow = queryRegister(28)
            val batteryCurrentFiltered =  (adcIbFShadow) * iPu * 2.0.pow(-15)
            points.add(PointDto("batteryCurrentFiltered", batteryCurrentFiltered, PointTypeDto.DECIMAL))
            val adcIaFShadow = queryRegister(29)
            val arrayCurrentFiltered =  (adcIaFShadow) * iPu * 2.0.pow(-15)
            points.add(PointDto("arrayCurrentFiltered", arrayCurrentFiltered, PointTypeDto.DECIMAL))
            val adcP12 = queryRegister(30)
            // These supply readings use fixed multipliers instead of vPu, so a count of 16384
            // gives 18.612 / 2 = 9.306.
            val powerSupply12v =  (adcP12) * 18.612 * 2.0.pow(-15)
            points.add(PointDto("powerSupply12Volt", powerSupply12v, PointTypeDto.DECIMAL))
            val adcP3 = queryRegister(31)
            val powerSupply3v =  (adcP3) * 6.6 * 2.0.pow(-15)
            points.add(PointDto("powerSupply3Volt", powerSupply3v, PointTypeDto.DECIMAL))
            val adcPMeterF = queryRegister(32)
            val meterbusVoltageFiltered =  (adcPMeterF) * 18.612 * 2.0.pow(-15)
            points.add(PointDto("meterbusVoltageFiltered", meterbusVoltageFiltered, PointTypeDto.DECIMAL))
            val adcP18F = queryRegister(33)
            val powerSupply1_8v =  (adcP18F) * 3.2 * 2.0.pow(-15)
            points.add(PointDto("powerSupply1.8Volt", powerSupply1_8v, PointTypeDto.DECIMAL))
            val adcVRef = queryRegister(34)
            val referenceVoltage =  (adcVRef) * 3.2 * 2.0.pow(-15)
            points.add(PointDto("referenceVoltage", referenceVoltage, PointTypeDto.DECIMAL))
            // Temperatures are stored as the raw signed register value with no scaling, so a reply
            // of -5 stays -5.
            val tHs = queryRegister(35)
            points.add(PointDto("heatsinkTemperatureCelsius", tHs, PointTypeDto.INT32))
            val tRts = queryRegister(36)
            points.add(PointDto("rtsTemperatureCelsius", tRts, PointTypeDto.INT32))
            val tBatt = queryRegister(37)
            points.add(PointDto("batteryTemperatureCelsius", tBatt, PointTypeDto.INT32))
            val adcVbF1m = queryRegister(38)
            val batteryVoltage1Min =  (adcVbF1m) * vPu * 2.0.pow(-15)
            points.add(PointDto("batteryVoltage1Min", batteryVoltage1Min, PointTypeDto.DECIMAL))
            val adcIbF1m = queryRegister(39)
            val chargingCurrent1Min =  (adcIbF1m) * iPu * 2.0.pow(-15)
            points.add(PointDto("chargingCurrent1Min", chargingCurrent1Min, PointTypeDto.DECIMAL))
            val ledState = queryRegister(49)
            points.add(PointDto("ledState", ledState, PointTypeDto.STRING))
            // The raw number is also passed as text to the protocol parser to add a separate
            // display point.
            points.add(PointDto("ledStateDisplay", TsMppt60Protocol.parseLedStateDisplay(ledState.toString()), PointTypeDto.STRING))
            val chargeState = queryRegister(50)
            points.add(PointDto("chargeState", chargeState, PointTypeDto.STRING))

            points.add(PointDto("chargeStateDisplay", TsMppt60Protocol.parseChargingStateDisplay(chargeState.toString()), PointTypeDto.STRING))
            //Pout =  (0x003A) * V_pu * I_pu * 2-17
            val powerOutShadow = queryRegister(58) and 0xFFFF
            // Power scales by vPu * iPu / 131072: a count of 1024 with vPu 180 and iPu 80 gives
            // 112.5.
            val mpptOutputPower =  (powerOutShadow) * vPu * iPu * 2.0.pow(-17)
            points.add(PointDto("mpptOutputPower", mpptOutputPower, PointTypeDto.DECIMAL))
            //Pin =  (0x003B) * V_pu * I_pu * 2-17
            val powerInShadow = queryRegister(59) and 0xFFFF
            val mpptInputPower =  (powerInShadow) * vPu * iPu * 2.0.pow(-17)
            points.add(PointDto("mpptInputPower", mpptInputPower, PointTypeDto.DECIMAL))
            //MPPT Pin Maximum Power (during sweep) =  (0x003C) * V_pu * I_pu * 2-17
            val sweepPinMax = queryRegister(60) and 0xFFFF
            val mpptMaxPowerSweep =  (sweepPinMax) * vPu * iPu * 2.0.pow(-17)
            points.add(PointDto("mpptMaxPowerSweep", mpptMaxPowerSweep, PointTypeDto.DECIMAL))
            //MPPT Vmp (last power sweep) =  (0x003D) * V_pu * 2-15
            val sweepVmp = queryRegister(61)
            val mpptVmpSweep =  (sweepVmp) * vPu * 2.0.pow(-15)
            points.add(PointDto("mpptVmpSweep", mpptVmpSweep, PointTypeDto.DECIMAL))
            //MPPT Voc (last power sweep) =  (0x003E) * V_pu * 2-15
            val sweepVoc = queryRegister(62)
            val mpptVocSweep =  (sweepVoc) * vPu * 2.0.pow(-15)
            points.add(PointDto("mpptVocSweep", mpptVocSweep, PointTypeDto.DECIMAL))
        }
        elapsed = Instant.now().toEpochMilli() - elapsed
        // Replaces the measurement on every pass that reaches here, including one that stopped
        // after the six scale points.
        telemetry.measurement = MeasurementDto(elapsed, Instant.now().toEpochMilli(), points)
    }
}
