/*
 * Decodes a warning-status reply into a VoltronicQpiws built from a bit string. The first byte and
 * the last four bytes are dropped. The rest must be at least 36 characters of only '0' and '1',
 * and is read as a base-2 number. A null or empty reply leaves data null; the other failures raise
 * VoltronicParseException.
 */
package io.torrarex.probe.domain.driver.voltronic.protocol;

import io.torrarex.probe.domain.driver.voltronic.VoltronicParseException;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Arrays;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;

@ToString
@Slf4j
public class QpiwsCommandResponse extends VoltronicCommandResponse {

    private static final int len = 36;

    @Getter
    VoltronicQpiws data = null;

    @SneakyThrows
    public QpiwsCommandResponse(byte[] response) {
        super(response);

        if ((response == null) || (response.length == 0)) {
            return;
        }

        // A 41-byte reply keeps indexes 1 to 36, giving exactly the 36 bytes required.
        byte[] buffer = Arrays.copyOfRange(response,1, response.length - 4);
        if (buffer.length < len) {
            throw new VoltronicParseException(MessageFormat.format("QpiwsCommandResponse - Invalid Data Length [{0}] expecting {1}, raw: [{2}", response.length, len, new String(response)));
        }

        log.trace("QpiwsCommandResponse: parsedRaw=[{}] hex=[{}]", new String(buffer), Hex.encodeHex(buffer));

        String binaryString = new String(buffer);

        if (!binaryString.matches("[01]+")) {
            throw new VoltronicParseException(MessageFormat.format("QpiwsCommandResponse - Invalid binary data, expected only 0 and 1 characters, raw: [{0}]", binaryString));
        }

        // The leftmost character is the most significant bit, so "101" gives 5.
        BigInteger bigInteger = new BigInteger(binaryString, 2);

        // Thirty-six bits fit in a long, so a 36-character string loses nothing here.
        data = new VoltronicQpiws(bigInteger.longValue());
    }
}
