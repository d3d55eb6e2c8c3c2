/*
 * A Voltronic reply for any command, shown as its raw bytes decoded to text.
 */
package io.torrarex.probe.domain.driver.voltronic

class AnonymousCommandResponse(private val response: ByteArray) :
    VoltronicCommandResponse(response) {
    override fun toString(): String {
        return String(response)
    }
}
