/*
 * Decodes a QMOD reply into a readable mode name when the object is constructed.
 */
package io.torrarex.probe.domain.driver.voltronic

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class QmodCommandResponse(response: ByteArray) :
    VoltronicCommandResponse(response) {

    val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * "NA" is visible only before init runs. Afterwards mode always holds one of the names below.
     */
    var mode: String = "NA"

    init {
        // Only the '(' and the mode letter: the checksum bytes after them may equal a mode letter.
        val buffer = String(response, 0, minOf(response.size, 2))
        log.trace("----> [${buffer}]")

        // Letters are tested in a fixed order and the first match wins. A reply "(PB" reads as
        // Power On Mode. A reply with none of the letters, or an empty one, gives Unknown.
        if (buffer.contains("P")) {
            mode = QmodMode.POWER_ON_MODE
        } else if (buffer.contains("S")) {
            mode = QmodMode.STANDBY_MODE
        } else if (buffer.contains("L")) {
            mode = QmodMode.LINE_MODE
        } else if (buffer.contains("B")) {
            mode = QmodMode.BATTERY_MODE
        } else if (buffer.contains("F")) {
            mode = QmodMode.FAULT_MODE
        } else if (buffer.contains("H")) {
            mode = QmodMode.POWER_SAVING_MODE
        } else {
            mode = "Unknown"
        }
    }
}
