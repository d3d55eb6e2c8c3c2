/*
 * A Voltronic request fixed to the QMOD command string.
 */
package io.torrarex.probe.domain.driver.voltronic

class QmodCommandRequest : VoltronicCommandRequest("QMOD") {
}
