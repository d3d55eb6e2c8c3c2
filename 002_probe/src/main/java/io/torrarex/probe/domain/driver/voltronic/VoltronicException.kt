package io.torrarex.probe.domain.driver.voltronic

open class VoltronicException : Exception()
