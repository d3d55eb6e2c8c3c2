/*
 * Holds the display text for each operating mode as constant strings that other code can compare
 * against or show.
 */
package io.torrarex.probe.domain.driver.voltronic

object QmodMode {
    const val POWER_SAVING_MODE: String = "Power Saving Mode"
    const val FAULT_MODE: String = "Fault Mode"
    const val LINE_MODE: String = "Line Mode"
    const val STANDBY_MODE: String = "Standby Mode"
    const val POWER_ON_MODE: String = "Power On Mode"
    const val BATTERY_MODE: String = "Battery Mode"
}
