/*
 * Provides a local host name lookup and a bitwise 16-bit CRC, which the checker recomputes over
 * data and compares to an expected value.
 */
package io.torrarex.probe.util

import java.net.InetAddress

class Util {
    companion object {
        fun getHostname(): String? {
            val hostname = InetAddress.getLocalHost()
            return hostname.canonicalHostName
        }

        fun calculateCrc16(buffer: ByteArray): Int {
            var crc: Int = 0x0000
            val polynomial: Int = 0x1021

            for (b in buffer) {
                for (i in 0..7) {
                    // Bits are fed most significant first; the feedback is bit 15 from before the
                    // shift, xored with the input bit.
                    val bit = ((b.toInt() shr (7 - i) and 1) == 1)
                    val c15 = ((crc shr 15 and 1) == 1)
                    crc = crc shl 1
                    if (c15 xor bit) {
                        crc = crc xor polynomial
                    }
                }
            }

            // Bits shifted above 16 never feed back, so masking once here is enough; an empty
            // buffer gives 0.
            crc = crc and 0xffff;
            return crc;
        }

        fun isValidCrc16(crcValue: Int, data: ByteArray?): Boolean {
            if (data == null) {
                return false
            }

            val crcActual = calculateCrc16(data)

            if (crcActual == crcValue)
                return true

            return false
        }

    }
}
