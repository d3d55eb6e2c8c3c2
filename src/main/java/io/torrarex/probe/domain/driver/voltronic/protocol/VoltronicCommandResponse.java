/*
 * Base reply that holds the raw bytes by reference for subclasses to parse.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

public class VoltronicCommandResponse {

    protected byte[] response;

    public VoltronicCommandResponse(byte[] response) {
        this.response = response;
    }
}
