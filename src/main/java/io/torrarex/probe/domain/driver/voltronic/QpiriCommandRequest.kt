/*
 * Sends the fixed command QPIRI through the base request framing.
 */
package io.torrarex.probe.domain.driver.voltronic

class QpiriCommandRequest : VoltronicCommandRequest("QPIRI")
