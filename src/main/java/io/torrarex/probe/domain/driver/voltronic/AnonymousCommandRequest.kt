/*
 * A Voltronic request that carries whatever command string the caller supplies.
 */
package io.torrarex.probe.domain.driver.voltronic

class AnonymousCommandRequest(command: String) :
    VoltronicCommandRequest(command) {

}
