/*
 * A Voltronic request fixed to the QPIGS command string.
 */
package io.torrarex.probe.domain.driver.voltronic

class QpigsCommandRequest : VoltronicCommandRequest("QPIGS") {
}
