/*
 * Holds register address constants and two lookups that turn numeric state codes, passed as
 * decimal strings, into display labels for charge state and LED state. The lookups keep no state,
 * so callers read a value, turn it into its decimal string and pass it in, with no call order to
 * keep.
 */
package io.torrarex.probe.domain.driver.morningstar

class TsMppt60Protocol {

    companion object {

        /**
         * Addresses 0x00 through 0x04 come first; the later groups start at 0x18, 0x3A and 0x3C,
         * and the gaps between groups have no constants here.
         */
        const val V_PU_HI: Int = 0x00
        const val V_PU_LO: Int = 0x01
        const val I_PU_HI: Int = 0x02
        const val I_PU_LO: Int = 0x03
        const val VER_SW: Int = 0x04

        /// Data Log address
        const val ADC_VB_F_MED: Int = 0x18
        const val ADC_VB_TERM: Int = 0x19
        const val ADC_VBS_F: Int = 0x1A
        const val ADC_VA_F: Int = 0x1B
        const val ADC_IB_F_SHADOW: Int = 0x1C
        const val ADC_IA_F_SHADOW: Int = 0x1D
        const val ADC_P12_F: Int = 0x1E
        const val ADC_P3_F: Int = 0x1F
        const val ADC_PMETER_F: Int = 0x20
        const val ADC_P18_F: Int = 0x21
        const val ADC_V_REF: Int = 0x22
        const val T_HS: Int = 0x23
        const val T_RTS: Int = 0x24
        const val T_BATT: Int = 0x25
        const val ADC_VB_F_1M: Int = 0x26
        const val ADC_IB_F_1M: Int = 0x27
        const val LED_STATE: Int = 0x31
        const val CHARGE_STATE: Int = 0x32
        // Data Log Auxillary address
        const val POWER_OUT_SHADOW: Int = 0x3A
        const val POWER_IN_SHADOW: Int = 0x3B
        // Sweep addresses
        const val SWEEP_PIN_MAX: Int = 0x3C
        const val SWEEP_VMP: Int = 0x3D
        const val SWEEP_VOC: Int = 0x3E


        /**
         * Matching is on exact text, so "05", " 5" or "5.0" fall through to UNKNOWN; a caller
         * holding an Int must call toString() first, for example 5 becomes "5" and yields "MPPT".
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
         * Codes 7 and 9 both give UNDEFINED, and anything outside "0" to "19" gives NA rather than
         * UNKNOWN, so the two lookups use different fallback labels.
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
