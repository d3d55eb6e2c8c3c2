/*
 * Request with no arguments that always passes the QPIRI command string to
 * VoltronicCommandRequest.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicCommandRequest;

public class QpiriCommandRequest extends VoltronicCommandRequest {

    public static final String QPIRI = "QPIRI";

    public QpiriCommandRequest() {
        super(QPIRI);
    }
}
