/*
 * Turns an envelope to and from its JSON bytes: fromBytes rebuilds the header property by property
 * and decodes the body, and toBytes writes the sorted header and the Base64 body. The codec
 * changes the same object in place, replacing the body and setting header properties.
 */
package com.torrotix.air.securedata;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A body with text header properties. Its byte form is UTF-8 JSON text:
 * {"header":{name:value,...},"body":"Base64 of the body"}. EnvelopeCodec encrypts the body and
 * records in the header what it needs to decrypt it.
 */
public class Envelope {

    private static final String HEADER = "header";
    private static final String BODY = "body";

    private final Header header;
    private byte[] body;

    public Envelope(byte[] body) {
        this(new Header(), body);
    }

    private Envelope(Header header, byte[] body) {
        // Throws NullPointerException at once for a null body, so toBytes and the codec never meet
        // one.
        body.getClass();
        this.header = header;
        this.body = body;
    }

    public static Envelope fromBytes(byte[] data) throws BadEnvelopeException {
        try {
            JSONObject json = new JSONCodec().decode(data);
            JSONObject jsonHeader = json.getJSONObject(HEADER);
            Header header = new Header();
            for (Iterator<?> i = jsonHeader.keys(); i.hasNext();) {
                String name = (String) i.next();
                header.setProperty(name, jsonHeader.getString(name));
            }
            return new Envelope(header, new Base64Codec().decodeFromString(json.getString(BODY)));
        }
        catch (JSONException | RuntimeException e) {
            throw new BadEnvelopeException("bad envelope: " + e.getMessage(), e);
        }
    }

    public byte[] toBytes() {
        try {
            JSONObject json = new JSONObject();
            json.put(HEADER, new JSONObject(header.properties));
            json.put(BODY, new Base64Codec().encodeToString(body));
            return new JSONCodec().encode(json);
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Header getHeader() {
        return header;
    }

    /**
     * Returns the array itself, not a copy, so changes to it change the envelope.
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Package-private so only classes of this package, such as the codec, swap in encrypted or
     * decrypted bytes.
     */
    void setBody(byte[] body) {
        body.getClass();
        this.body = body;
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Properties are kept sorted by name, so every reader sees them in the same order.
     */
    public static class Header {

        static final String CRYPTO_SUITE = "cryptoSuite";

        /**
         * Package-visible so the codec can walk the properties in name order when computing the
         * MAC.
         */
        final Map<String, String> properties = new TreeMap<>();

        public String getCryptoSuite() {
            return getProperty(CRYPTO_SUITE);
        }

        public String getProperty(String name) {
            return properties.get(name);
        }

        /**
         * A null value removes the property.
         */
        public void setProperty(String name, String value) {
            if (value == null) {
                properties.remove(name);
            }
            else {
                properties.put(name, value);
            }
        }
    }
}
