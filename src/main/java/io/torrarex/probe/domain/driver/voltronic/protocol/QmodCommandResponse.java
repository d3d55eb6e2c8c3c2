package io.torrarex.probe.domain.driver.voltronic.protocol;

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

    public void init() {

        // Only the '(' and the mode letter: the checksum bytes after them may equal a mode letter.
        String buffer = new String(response, 0, Math.min(response.length, 2));
        log.trace("----> [{}]", buffer);
        if (buffer.contains("P")) mode = "Power On Mode";
        if (buffer.contains("S")) mode = "Standby Mode";
        if (buffer.contains("L")) mode = "Line Mode";
        if (buffer.contains("B")) mode = "Battery Mode";
        if (buffer.contains("F")) mode = "Fault Mode";
        if (buffer.contains("H")) mode = "Power Saving Mode";

    }
}
