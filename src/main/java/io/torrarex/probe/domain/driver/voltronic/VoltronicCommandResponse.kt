/*
 * Open base type built from a device's raw response bytes.
 */
package io.torrarex.probe.domain.driver.voltronic

open class VoltronicCommandResponse(response: ByteArray) {
}
