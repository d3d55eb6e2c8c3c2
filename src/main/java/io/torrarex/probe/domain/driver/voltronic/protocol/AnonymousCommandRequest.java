/*
 * Wraps any command string the caller supplies, for commands that have no request class of their
 * own.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicCommandRequest;

public class AnonymousCommandRequest extends VoltronicCommandRequest {

    public AnonymousCommandRequest(String command) {
        super(command);
    }
}
