/*
 * Reads the device mode from a reply, keeping "NA" for a null or empty reply or when no known
 * letter appears. init looks only at the first two bytes. Its checks run in a fixed order, so a
 * later match wins; a reply starting "(L" sets mode to QmodMode.LINE_MODE.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.QmodMode;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QmodCommandResponse extends VoltronicCommandResponse {

    @Getter
    private String mode = "NA";

    public QmodCommandResponse(byte[] response) {
        super(response);
        if ((response != null) && (response.length > 0)) {
            init();
        }
    }

    /**
     * The constructor calls this only for a non-empty reply; a one-byte reply is read whole.
     */
    public void init() {

        // Only the '(' and the mode letter: the checksum bytes after them may equal a mode letter.
        String buffer = new String(response, 0, Math.min(response.length, 2));
        log.trace("----> [{}]", buffer);
        if (buffer.contains("P")) mode = QmodMode.POWER_ON_MODE;
        if (buffer.contains("S")) mode = QmodMode.STANDBY_MODE;
        if (buffer.contains("L")) mode = QmodMode.LINE_MODE;
        if (buffer.contains("B")) mode = QmodMode.BATTERY_MODE;
        if (buffer.contains("F")) mode = QmodMode.FAULT_MODE;
        if (buffer.contains("H")) mode = QmodMode.POWER_SAVING_MODE;

    }
}
