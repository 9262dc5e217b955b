/*
 * Converts between raw bytes and URL-safe, unpadded Base64 through Commons Codec, as byte arrays
 * and as ASCII strings. decode accepts only text that isBase64 shows to be exactly what this
 * codec's own encoder would produce, and throws BadBase64DataException otherwise. The string
 * methods wrap the byte methods using US-ASCII coders that report bad characters.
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

public class Base64URLCodec {

    public byte[] encode(byte[] data) {
        // URL-safe output uses - and _ in place of + and / and carries no = padding, so 1 input
        // byte yields 2 characters.
        return Base64.encodeBase64URLSafe(data);
    }

    public byte[] decode(byte[] data) {
        if (!isBase64(data)) {
            throw new BadBase64DataException();
        }
        return Base64.decodeBase64(data);
    }

    public String encodeToString(byte[] data) {
        try {
            // Encoder output is pure ASCII, so the strict decoder maps it one to one; a coding
            // failure is rethrown unchecked.
            return newDecoder().decode(ByteBuffer.wrap(encode(data))).toString();
        }
        catch (CharacterCodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public byte[] decodeFromString(String data) {
        try {
            // Non-ASCII characters fail here with an unchecked wrapper.
            final ByteBuffer encoded = newEncoder().encode(CharBuffer.wrap(data.toCharArray()));
            return decode(encoded.array());
        }
        catch (CharacterCodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private boolean isBase64(byte[] data) {
        // Unlike the padded codec, no length-mod-4 test is made, since unpadded lengths such as 2
        // or 3 are valid here.
        for (int i = 0; i < data.length; ++i) {
            if (!Base64.isBase64(data[i])) {
                return false;
            }
        }
        // (De)Normalize the new byte string so that it fits the
        // data provided:
        final byte[] normalized = Base64.encodeBase64URLSafe(Base64.decodeBase64(data));
        // Comparing against the URL-safe re-encoding rejects padded or standard-alphabet text:
        // "QQ==" decodes to one byte that re-encodes as "QQ", so it fails.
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
