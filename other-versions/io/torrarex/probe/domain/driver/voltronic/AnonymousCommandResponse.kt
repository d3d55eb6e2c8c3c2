/*
 * Renders a raw reply as text, with its first byte and last two bytes dropped.
 */
package io.torrarex.probe.domain.driver.voltronic

class AnonymousCommandResponse(private val response: ByteArray) : VoltronicCommandResponse(response) {

    override fun toString(): String {
        return String(response.copyOfRange(1, response.size - 2))
    }
}
