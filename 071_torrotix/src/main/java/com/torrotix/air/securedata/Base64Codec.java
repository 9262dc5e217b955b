/*
 * Converts between raw bytes and standard padded Base64 through Commons Codec, both as byte arrays
 * and as ASCII strings. decode first runs isBase64, which checks length, alphabet and a round
 * trip, and throws BadBase64DataException unless the input is canonical. The string methods wrap
 * the byte methods, passing text through US-ASCII coders set to report bad characters rather than
 * replace them.
 */
package com.torrotix.air.securedata;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class Base64Codec {

    public byte[] encode(byte[] data) {
        return Base64.encodeBase64(data);
    }

    public byte[] decode(byte[] data) {
        if (!isBase64(data)) {
            throw new BadBase64DataException();
        }
        return Base64.decodeBase64(data);
    }

    public String encodeToString(byte[] data) {
        try {
            // The Base64 encoder emits only ASCII bytes, so the strict decoder maps them one to
            // one into a String; a CharacterCodingException is rethrown unchecked.
            return newDecoder().decode(ByteBuffer.wrap(encode(data))).toString();
        }
        catch (CharacterCodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public byte[] decodeFromString(String data) {
        try {
            // A character outside US-ASCII fails here with an unchecked wrapper before the Base64
            // check runs.
            final ByteBuffer encoded = newEncoder().encode(CharBuffer.wrap(data.toCharArray()));
            return decode(encoded.array());
        }
        catch (CharacterCodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private boolean isBase64(byte[] data) {
        // length & 3 is the length mod 4; padded Base64 comes in groups of four, so 6 bytes give 2
        // and are rejected, while empty input passes.
        if (data.length > 0 && ((data.length & 0x03) != 0)) {
            return false;
        }
        for (int i = 0; i < data.length; ++i) {
            if (!Base64.isBase64(data[i])) {
                return false;
            }
        }
        // (De)Normalize the new byte string so that it fits the
        // data provided:
        final byte[] normalized = Base64.encodeBase64(Base64.decodeBase64(data));
        // Re-encoding the decoded bytes rejects non-canonical text: "QR==" decodes to one byte
        // that re-encodes as "QQ==", so the arrays differ.
        return Arrays.equals(normalized, data);
    }

    private CharsetEncoder newEncoder() {
        return StandardCharsets.US_ASCII
                .newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    private CharsetDecoder newDecoder() {
        return StandardCharsets.US_ASCII
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }
}
