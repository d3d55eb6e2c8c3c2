/*
 * VoltronicException raised when a reply cannot be decoded; it carries only a message.
 */
package io.torrarex.probe.domain.driver.voltronic;

public class VoltronicParseException extends VoltronicException {
    public VoltronicParseException(String message) {
        super(message);
    }
}
