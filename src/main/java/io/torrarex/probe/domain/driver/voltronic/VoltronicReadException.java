/*
 * VoltronicException carrying a message, a type kept apart from parse failures.
 */
package io.torrarex.probe.domain.driver.voltronic;

public class VoltronicReadException extends VoltronicException {
    public VoltronicReadException(String message) {
        super(message);
    }
}
