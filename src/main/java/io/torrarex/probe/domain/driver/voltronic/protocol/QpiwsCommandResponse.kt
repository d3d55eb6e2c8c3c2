package io.torrarex.probe.domain.driver.voltronic.protocol

private const val len: Int = 36 // expected length of a QPIWS response
