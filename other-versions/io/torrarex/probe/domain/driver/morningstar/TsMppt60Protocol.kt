/*
 * Holds register addresses as Int constants in the companion object, plus two lookups that turn a
 * state code into a display name. Each code must first be rendered as a decimal string. The
 * lookups compare whole strings, so callers must pass the unpadded decimal form of the register
 * value; anything else gets the fallback name.
 */
package io.torrarex.probe.domain.driver.morningstar

class TsMppt60Protocol {

    companion object {
        const val V_PU_HI: Int = 0x000
        const val V_PU_LO: Int = 0x001
        const val I_PU_HI: Int = 0x002
        const val I_PU_LO: Int = 0x003
        const val VER_SW: Int = 0x004

        /**
         * Addresses in this block are written in decimal, with the hex form in the trailing
         * comment. 24 and 0x18 are the same Int, so either style works for new entries.
         */
        const val ADC_VB_F_MED: Int = 24 // 0x18 // Vb Median Filtered
        const val ADC_VB_TERM: Int = 25 // 0x19 // Vb at Terminal
        const val ADC_VBS_F: Int = 26 // 0x1A
        const val ADC_VA_F: Int = 27 // 0x1B
        const val ADC_IB_F_SHADOW: Int = 28 // 0x1C // Ib (Shadow/Weighted Avg)
        const val ADC_IA_F_SHADOW: Int = 29 // 0x1D // Ia (Shadow/Weighted Avg)
        const val ADC_P12_F: Int = 30 // 0x1E
        const val ADC_P3_F: Int = 31 // 0x1F
        const val ADC_PMETER_F: Int = 32 // 0x20
        const val ADC_P18_F: Int = 33 // 0x21
        const val ADC_V_REF: Int = 34 // 0x22
        const val T_HS: Int = 35 // 0x23 // Heatsink Temp
        const val T_RTS: Int = 36 // 0x24
        const val T_BATT: Int = 37 // 0x25
        const val ADC_VB_F_1M: Int = 38 // 0x26
        const val ADC_IB_F_1M: Int = 39 // 0x27

        const val LED_STATE: Int = 0x031

        const val CHARGE_STATE: Int = 0x032 // Charging Mode Register

        const val POWER_OUT_SHADOW: Int = 0x03A // Output power (Watts)
        const val POWER_IN_SHADOW: Int = 0x03B // Input power (Watts)

        const val SWEEP_PIN_MAX: Int = 0x03C
        const val SWEEP_VMP: Int = 0x03D
        const val SWEEP_VOC: Int = 0x03E


        /**
         * Matches the exact string, so "5" gives MPPT but "05", " 5" or "5.0" fall through to
         * UNKNOWN. Build the argument with toString on an Int, not on a Double.
         */
        fun parseChargingStateDisplay(chargingState: String): String {
            return when (chargingState) {
                "0" -> "START"
                "1" -> "NIGHT_CHECK"
                "2" -> "DISCONNECT"
                "3" -> "NIGHT"
                "4" -> "FAULT"
                "5" -> "MPPT"
                "6" -> "ABSORPTION"
                "7" -> "FLOAT"
                "8" -> "EQUALIZE"
                "9" -> "SLAVE"
                else -> "UNKNOWN"
            }
        }

        /**
         * Works like parseChargingStateDisplay but falls back to "NA" rather than "UNKNOWN". Codes
         * 7 and 9 both map to "UNDEFINED", so the returned name cannot always be turned back into
         * a single code.
         */
        fun parseLedStateDisplay(ledStateIndicator: String): String {
            return when (ledStateIndicator) {
                "0" -> "LED_START"
                "1" -> "LED_START_2"
                "2" -> "LED_BRANCH"
                "3" -> "FAST_GREEN_BLINK"
                "4" -> "SLOW_GREEN_BLINK"
                "5" -> "GREEN_LED_1HZ"
                "6" -> "GREEN_LED"
                "7" -> "UNDEFINED"
                "8" -> "YELLOW_LED"
                "9" -> "UNDEFINED"
                "10" -> "RED_LED_BLINK"
                "11" -> "RED_LED"
                "12" -> "R-Y-G_ERROR"
                "13" -> "R/Y-G_ERROR"
                "14" -> "R/G-Y_ERROR"
                "15" -> "R-Y_ERROR_HTD"
                "16" -> "R-G_ERROR_HVD"
                "17" -> "R/Y-G/Y_ERROR"
                "18" -> "G/Y/R_ERROR"
                "19" -> "G/Y/R_X2"
                else -> "NA"
            }
        }
    }
}
