package io.torrarex.probe.domain.driver.voltronic

private const val COMMA = ","
