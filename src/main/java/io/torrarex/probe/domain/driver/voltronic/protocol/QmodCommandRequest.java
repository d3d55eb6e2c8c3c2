/*
 * Request with no arguments that always passes the QMOD command string to VoltronicCommandRequest.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicCommandRequest;

public class QmodCommandRequest extends VoltronicCommandRequest {

    public static final String QMOD = "QMOD";

    public QmodCommandRequest() {
        super(QMOD);
    }
}
