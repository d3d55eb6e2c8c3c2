/*
 * Polls an inverter over Modbus RTU and turns its holding registers into named telemetry points.
 * After the bean is constructed, init builds a serial RTU master on the port named in the device
 * parameters, unless the device is disabled. Each process call then reads registers one at a time
 * through queryRegister, scales them, and stores the list as telemetry.measurement. The master is
 * lateinit, so init must have run for an enabled device before any query. Errors are logged and
 * rethrown, and the measurement is assigned only after every read has succeeded.
 */
package io.torrarex.probe.domain.driver.growatt

import com.digitalpetri.modbus.requests.ReadHoldingRegistersRequest

import io.torrarex.probe.domain.driver.PollingDriver
import io.torrarex.probe.domain.driver.Status
import io.torrarex.probe.domain.service.dto.MeasurementDto
import io.torrarex.probe.domain.service.dto.PointDto
import io.torrarex.probe.domain.service.dto.PointTypeDto
import io.torrarex.probe.domain.service.model.DeviceModel
import io.torrarex.probe.domain.service.model.EventListener
import io.torrarex.probe.domain.service.model.EventModel
import io.torrarex.probe.modbus.rtu.master.ModbusRtuMaster
import io.torrarex.probe.modbus.rtu.master.ModbusRtuMasterConfig

import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.time.Instant
import java.time.ZonedDateTime

import java.util.concurrent.CompletionException

import javax.annotation.PostConstruct

import org.apache.commons.codec.binary.Hex
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope makes the Spring context build a new instance for each bean request, so each
 * instance holds its own master and port.
 */
@Component
@Scope("prototype")
class GrowattModBusDriver(override var device: DeviceModel) : PollingDriver(device), EventListener {

    /**
     * Default serial port; for enabled devices init overwrites it with the device parameter named
     * port.
     */
    var port: String = "/dev/ttyUSB0"

    override var updated: ZonedDateTime = ZonedDateTime.now()
    val log: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Created only by init for an enabled device; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var master: ModbusRtuMaster

    /**
     * Disabled devices return at once. Failures are logged here and rethrown so the caller sees
     * them, and a CompletionException is logged as a warning rather than an error.
     */
    override fun process() {
        if (!device.enabled) return
        try {
            queryAllRegisters()
        } catch (e: CompletionException) {
            this.log.warn("Poll Completion Exception - [${e.message}]")
            throw e
        } catch (e: Exception) {
            this.log.error("Poll Exception - [${e.message}]", e)
            throw e
        }
    }

    override fun validate() {
    }

    override fun destroy() {
    }

    /**
     * Runs after construction. A disabled device gets status DISABLED and no master, and process
     * returns for it before touching master.
     */
    @PostConstruct
    override fun init() {
        if (!device.enabled) {
            status = Status.DISABLED.toString()
            return
        }

        port = device.parameters.get("port").toString()

        // The builder is given only the port, so every other serial setting is left to the
        // builder.
        val config: ModbusRtuMasterConfig = ModbusRtuMasterConfig.Builder(port).build()
        master = ModbusRtuMaster(config)
    }

    /**
     * Reads 36 registers (0 to 32, 40, 41 and 64) in order, each as its own request. An exception
     * on any read aborts the poll before telemetry is updated.
     */
    private fun queryAllRegisters() {
        val start = Instant.now().toEpochMilli()
        val points = mutableListOf<PointDto>()
        // The raw status value is passed to the parser as its decimal string.
        val inverterStatus = queryRegister(0)
        val inverterStatusDisplay = GrowattProtocol.parseInverterStatus(inverterStatus.toString())
        points.add(PointDto("InverterStatus",inverterStatusDisplay, PointTypeDto.STRING))
        val pvH = queryRegister(1)
        val pvL = queryRegister(2)
        // The high word is shifted up 16 bits, the low word is added, and the sum is divided by
        // 10. For example, pvH=1 and pvL=500 give 65536+500=66036, reported as 6603.6. A high word
        // of 0x8000 or more makes the shifted Int negative.
        val inputPower = ((pvH shl 16) + pvL) / 10.0
        points.add(PointDto("MpptWatts",inputPower, PointTypeDto.DECIMAL))
        val pv1Voltage = queryRegister(3) / 10.0
        points.add(PointDto("Mppt1Voltage",pv1Voltage, PointTypeDto.DECIMAL))
        val pv1Curr = queryRegister(4) / 10.0
        points.add(PointDto("Mppt1Current",pv1Curr, PointTypeDto.DECIMAL))
        val pv1WattHigh = queryRegister(5)
        val pv1WattLow = queryRegister(6)
        val mppt1Watts = ((pv1WattHigh shl 16) + pv1WattLow) / 10.0
        points.add(PointDto("Mppt1Watts",mppt1Watts, PointTypeDto.DECIMAL))
        val pv2Voltage = queryRegister(7) / 10.0
        points.add(PointDto("mppt2Voltage",pv2Voltage, PointTypeDto.DECIMAL))
        val pv2Curr = queryRegister(8) / 10.0
        points.add(PointDto("mppt2Current",pv2Curr, PointTypeDto.DECIMAL))
        val pv2WattHigh = queryRegister(9)
        val pv2WattLow = queryRegister(10)
        val mppt2Watts = ((pv2WattHigh shl 16) + pv2WattLow) / 10.0
        points.add(PointDto("Mppt2Watts",mppt2Watts, PointTypeDto.DECIMAL))
        val pacH = queryRegister(11)
        val pacL = queryRegister(12)
        val outputPower = ((pacH shl 16) + pacL) / 10.0
        points.add(PointDto("OutputPower",outputPower, PointTypeDto.DECIMAL))
        // Frequency is scaled by 100 rather than 10, so 5001 becomes 50.01.
        val fac = queryRegister(13) / 100.0
        points.add(PointDto("GridFrequency",fac, PointTypeDto.DECIMAL))
        val vac1 = queryRegister(14) / 10.0
        points.add(PointDto("Grid1Voltage",vac1, PointTypeDto.DECIMAL))
        val iac1 = queryRegister(15) / 10.0
        points.add(PointDto("Grid1Current",iac1, PointTypeDto.DECIMAL))
        val pac1H = queryRegister(16)
        val pac1L = queryRegister(17)
        val gridPower = ((pac1H shl 16) + pac1L) / 10.0
        points.add(PointDto("Grid1Power",gridPower, PointTypeDto.DECIMAL))
        val vac2 = queryRegister(18) / 10.0
        points.add(PointDto("grid2Voltage",vac2, PointTypeDto.DECIMAL))
        val iac2 = queryRegister(19) / 10.0
        points.add(PointDto("grid2Current",iac2, PointTypeDto.DECIMAL))
        val pac2H = queryRegister(20)
        val pac2L = queryRegister(21)
        val grid2Power = ((pac2H shl 16) + pac2L) / 10.0
        points.add(PointDto("Grid2Power",grid2Power, PointTypeDto.DECIMAL))
        val vac3 = queryRegister(22) / 10.0
        points.add(PointDto("Grid3Voltage",vac3, PointTypeDto.DECIMAL))
        val iac3 = queryRegister(23) / 10.0
        points.add(PointDto("Grid3Current",iac3, PointTypeDto.DECIMAL))
        val pac3H = queryRegister(24)
        val pac3L = queryRegister(25)
        val grid3Power = ((pac3H shl 16) + pac3L) / 10.0
        points.add(PointDto("Grid3Power",grid3Power, PointTypeDto.DECIMAL))
        val energyProducedTodayHigh = queryRegister(26)
        val energyProducedTodayLow = queryRegister(27)
        val energyProducedToday = ((energyProducedTodayHigh shl 16) + energyProducedTodayLow) / 10.0
        points.add(PointDto("EnergyProducedToday",energyProducedToday, PointTypeDto.DECIMAL))
        val energyProducedTotalHigh = queryRegister(28)
        val energyProducedTotalLow = queryRegister(29)
        val energyProducedTotal = ((energyProducedTotalHigh shl 16) + energyProducedTotalLow) / 10.0
        points.add(PointDto("EnergyProducedTotal",energyProducedTotal, PointTypeDto.DECIMAL))
        val totalProductionTimeHigh = queryRegister(30)
        val totalProductionTimeLow = queryRegister(31)
        val totalProductionTime = ((totalProductionTimeHigh shl 16) + totalProductionTimeLow) / 10.0
        points.add(PointDto("TotalProductionTime",totalProductionTime, PointTypeDto.DECIMAL))
        val temperature = queryRegister(32) / 10.0
        points.add(PointDto("temperature",temperature, PointTypeDto.DECIMAL))
        // The fault code goes through the parser as a decimal string and is stored as STRING,
        // while the warning code below stays a raw DECIMAL number.
        val faultCode = queryRegister(40)
        points.add(PointDto("faultCode",GrowattProtocol.parseFaultCode(faultCode.toString()), PointTypeDto.STRING))
        val ipmTemp = queryRegister(41) / 10.0
        points.add(PointDto("ipmTemperature",ipmTemp, PointTypeDto.DECIMAL))
        val warningCode = queryRegister(64)
        points.add(PointDto("warningCode",warningCode, PointTypeDto.DECIMAL))

        // The first argument is the milliseconds elapsed since start and the second is the current
        // epoch time; they come from two separate Instant.now calls.
        telemetry.measurement = MeasurementDto(Instant.now().toEpochMilli() - start, Instant.now().toEpochMilli(), points)
    }

    fun queryRegister(address: Int): Int {
        // Four-byte big-endian copy of the address, used only for the hex text in log lines;
        // address 13 logs as 0000000d.
        val addressBuffer = ByteBuffer.allocate(4).putInt(address).array()
        try {
            log.debug("Request: address=[0x${String(Hex.encodeHex(addressBuffer))}]")
            // reads a single holding register from slave unit 1
            val response = master.sendRequest(ReadHoldingRegistersRequest(address, 1), 1.toByte())
            val responseBuffer = response.array()
            // Decodes by response length. Any length other than 2 or 4 is logged, and the register
            // reads as 0 without throwing.
            val value = when(responseBuffer.size) {
                // A single register is read as a signed short and masked to 0..65535, so bytes FF
                // FE give 65534 rather than -2.
                2 -> ByteBuffer.wrap(responseBuffer).short.toInt() and 0xFFFF
                // Four bytes are read as one big-endian signed Int.
                4 -> ByteBuffer.wrap(responseBuffer).int
                else -> {
                    log.warn("Response Buffer Overflow: dataLength=[${responseBuffer.size}]")
                    return 0
                }
            }
            log.debug("Response: data=[${value}]")
            return value
        } catch (ce: ClosedChannelException) {
            throw ce
        } catch (cc: CompletionException) {
            throw cc
        } catch (e: Exception) {
            log.error("Query Register address=[0x${String(Hex.encodeHex(addressBuffer))}] Exception - [${e.message}]", e)
            throw e
        }
    }

    /**
     * Events are accepted and ignored.
     */
    override fun onEventReceived(event: EventModel) {
    }
}
