/*
 * Names the Modbus register addresses of a Growatt inverter and turns two reported values into
 * readable text. The companion object holds two groups of integer constants: writable settings
 * written in decimal, and read-only measurements written as hexadecimal literals. The two groups
 * reuse some of the same numbers, so a caller must know which group an address belongs to. Both
 * parse functions take a register value already rendered as a string and match its exact text, so
 * the caller formats the number before the lookup.
 */
package io.torrarex.probe.domain.driver.growatt

/**
 * Holds no instance state; everything lives in the companion object, so callers use
 * GrowattProtocol.X without creating an instance.
 */
class GrowattProtocol {

    /* Configurable ModBus Holding Registers */
    companion object {

        /* System Settings */
        const val OnOff = 0
        const val PF_CMD_MemState = 2
        const val Active_P_Rate = 3
        const val ReActive_P_Rate = 4
        const val PowerFactor = 5
        const val P_Max_H = 6
        const val P_Max_L = 7
        const val V_Normal = 8
        const val FW_Version_H = 9
        /**
         * The firmware version words jump from 9 to 16, so a three-word block read starting at
         * FW_Version_H would not return FW_Version_M or FW_Version_L.
         */
        const val FW_Version_M = 16
        const val FW_Version_L = 17

        const val FW_Version2_H = 18
        const val FW_Version2_M = 19
        const val FW_Version2_L = 20

        const val LCD_Lang = 21
        /**
         * Serial number parts run from Serial_No5 at 35 up to Serial_No1 at 39, so reading five
         * words from 35 returns them in descending suffix order.
         */
        const val Serial_No5 = 35
        const val Serial_No4 = 36
        const val Serial_No3 = 37
        const val Serial_No2 = 38
        const val Serial_No1 = 39
        const val Module_H = 40
        const val Module_L = 41

        const val Com_Address = 48

        const val AutoTestStart = 52

        const val SysYear = 69
        const val SysMonth = 70
        const val SysDay = 71
        const val SysHour = 72
        const val SysMin = 73

        const val SysSec = 80

        const val ModBusVersion = 115

        const val FreqDeRateStart = 129

        const val PF_LineP1_LP = 144
        const val PF_LineP1_PF = 145
        const val PF_LineP2_LP = 146
        const val PF_LineP2_PF = 147
        const val PF_LineP3_LP = 148
        const val PF_LineP3_PF = 149
        const val PF_LineP4_LP = 150
        const val PF_LineP4_PF = 151

        const val PF_Model = 153

        const val FL_Rate = 256

        /* Read only Holding Registers */
        const val _00_Inverter_Status = 0x0000
        /**
         * A value split across an _H and an _L constant spans two addresses, so reading it takes
         * both words, either in one request or in two reads.
         */
        const val _01_P_Pv_H = 0x0001 // W
        const val _02_P_Pv_L = 0x0002 // W
        const val _03_V_Pv_1 = 0x0003 // V
        const val _04_PV1_Curr = 0x0004 // A
        const val _05_PV1_Watt_H = 0x0005 // W
        const val _06_PV1_Watt_L = 0x0006 // W
        const val _07_V_Pv_2 = 0x0007 // V
        const val _08_PV2_Curr = 0x0008 // A
        const val _09_PV2_Watt_H = 0x0009 // W
        const val _10_PV2_Watt_L = 0x0010 // W
        const val _11_Pac_H = 0x0011 // W
        const val _12_Pac_L = 0x0012 // W
        const val _13_Fac = 0x0013 // Hz
        const val _14_Vac1 = 0x0014 // V
        const val _15_Iac1 = 0x0015 // A
        const val _16_Pac1_H = 0x0016 // W
        const val _17_Pac1_L = 0x0017 // W
        const val _18_Vac2 = 0x0018 // V
        const val _19_Iac2 = 0x0019 // A
        const val _20_Pac2_H = 0x0020 // W
        const val _21_Pac2_L = 0x0021 // W
        const val _22_Vac3 = 0x0022 // V
        const val _23_Iac3 = 0x0023 // A
        const val _24_Pac3_H = 0x0024 // W
        const val _25_Pac3_L = 0x0025 // W
        const val _26_Energy_Today_H = 0x0026
        const val _27_Energy_Today_L = 0x0027
        const val _28_Energy_Total_H = 0x0028
        const val _29_Energy_Total_L = 0x0029
        const val _30_Time_Total_H = 0x0030 // Hr
        const val _31_Time_Total_L = 0x0031 // Hr
        const val _32_Temperature = 0x0032 // °C
        const val _40_FaultCode = 0x0040
        const val _41_IPM_Temperature = 0x0041 // °C
        const val _64_WarningCode = 0x0064
        /**
         * Grid fault entries repeat in groups of five for each record R1 to R5: code, year/month,
         * day/hour, minute/second, and a measured value whose unit is volts or hertz.
         */
        const val _90_GridFault_R1_Code = 0x0090
        const val _91_GridFault_R1_YearMonth = 0x0091
        const val _92_GridFault_R1_DayHour = 0x0092
        const val _93_GridFault_R1_MinSec = 0x0093
        const val _94_GridFault_R1_Value = 0x0094 // V or Hz
        const val _95_GridFault_R2_Code = 0x0095
        const val _96_GridFault_R2_YearMonth = 0x0096
        const val _97_GridFault_R2_DayHour = 0x0097
        const val _98_GridFault_R2_MinSec = 0x0098
        const val _99_GridFault_R2_Value = 0x0099 // V or Hz
        const val _100_GridFault_R3_Code = 0x0100
        const val _101_GridFault_R3_YearMonth = 0x0101
        const val _102_GridFault_R3_DayHour = 0x0102
        const val _103_GridFault_R3_MinSec = 0x0103
        const val _104_GridFault_R3_Value = 0x0104 // V or Hz
        const val _105_GridFault_R4_Code = 0x0105
        const val _106_GridFault_R4_YearMonth = 0x0106
        const val _107_GridFault_R4_DayHour = 0x0107
        const val _108_GridFault_R4_MinSec = 0x0108
        const val _109_GridFault_R4_Value = 0x0109 // V or Hz
        const val _110_GridFault_R5_Code = 0x0110
        const val _111_GridFault_R5_YearMonth = 0x0111
        const val _112_GridFault_R5_DayHour = 0x0112
        const val _113_GridFault_R5_MinSec = 0x0113
        const val _114_GridFault_R5_Value = 0x0114 // V or Hz
        /**
         * The constants from here to _144_ cover auto test progress, limits and measured values,
         * one register each.
         */
        const val _135_bTestProcess_autoStep = 0x0135
        const val _136_wAutoTestResult = 0x0136
        const val _137_cTestStepStop = 0x0137
        const val _138_Zero = 0x0138
        const val _139_ValueLimit = 0x0139
        const val _140_TimeLimit = 0x0140
        const val _141_RealValue = 0x0141
        const val _142_TestValue = 0x0142
        const val _143_TestTreatValue = 0x0143
        const val _144_TestTreatTime = 0x0144

        /**
         * Known codes 24 to 32 get a label. Anything else becomes "Error: 99" followed by the
         * input, so "7" gives "Error: 997". Because the match is on exact text, "024" or " 24"
         * also fall to that branch.
         */
        fun parseFaultCode(faultCode: String): String = when (faultCode) {
            "24" -> {
                "Auto Test Failed"
            }
            "25" -> {
                "No AC Connection"
            }
            "26" -> {
                "PV Isolation Low"
            }
            "27" -> {
                "Residual High Current"
            }
            "28" -> {
                "Output High DC Current"
            }
            "29" -> {
                "PV Voltage High"
            }
            "30" -> {
                "AC V Outrange"
            }
            "31" -> {
                "AC F Outrange"
            }
            "32" -> {
                "Module Overheat"
            }
            else -> {
                "Error: 99$faultCode"
            }
        }

        /**
         * Only "0", "1" and "3" are recognised. "2", any other number and differently formatted
         * text such as "01" all return "NA".
         */
        fun parseInverterStatus(inverterStatus: String): String = when (inverterStatus) {
            "0" -> {
                "WAITING"
            }
            "1" -> {
                "NORMAL"
            }
            "3" -> {
                "FAULT"
            }
            else -> {
                "NA"
            }
        }
    }
}
