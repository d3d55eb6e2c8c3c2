/*
 * Request with no arguments that always passes the QPIGS command string to
 * VoltronicCommandRequest.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicCommandRequest;

public class QpigsCommandRequest extends VoltronicCommandRequest {

    public static final String QPIGS = "QPIGS";

    public QpigsCommandRequest() {
        super(QPIGS);
    }
}
