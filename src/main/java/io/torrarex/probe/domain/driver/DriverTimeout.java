/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package io.torrarex.probe.domain.driver;

public class DriverTimeout extends RuntimeException {
    public DriverTimeout (String message) {
        super(message);
    }
}
