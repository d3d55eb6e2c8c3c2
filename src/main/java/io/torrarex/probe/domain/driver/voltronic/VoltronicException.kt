/*
 * Open exception type carrying an optional message, which defaults to null.
 */
package io.torrarex.probe.domain.driver.voltronic

open class VoltronicException(message: String? = null) : Exception(message)
