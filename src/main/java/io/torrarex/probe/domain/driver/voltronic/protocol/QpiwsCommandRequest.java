/*
 * Request with no arguments that always passes the QPIWS command string to
 * VoltronicCommandRequest.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicCommandRequest;

public class QpiwsCommandRequest extends VoltronicCommandRequest {

    public static final String QPIWS = "QPIWS";

    public QpiwsCommandRequest() {
        super(QPIWS);
    }
}
