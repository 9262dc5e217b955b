/*
 * Holds an agent's property map, either fixed at construction or fetched from a
 * PropertiesCollector, and derives a cookie from it: a lowercase hex SHA-256 digest over the
 * entries, sorted by name and length-prefixed. getPropertyMap and getPropertyCookie share the map
 * and the cached cookie under the instance lock. With a collector, each getPropertyMap call
 * fetches a new map and drops the cached cookie, so the next getPropertyCookie call hashes that
 * newer map. With a fixed map, the cookie is computed once and then reused.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AgentProperties {

    // Instance data (not synchronized)

    private final PropertiesCollector collector;

    // Instance data (synchronized by intrinsic lock)

    private Map<String, String> properties;
    private String propertyCookie;

    // Accessors (synchronized by intrinsic lock)

    public synchronized Map<String, String> getPropertyMap() {
        // With a collector, every call fetches again and clears the cookie. With a fixed map, the
        // same map comes back every time and the cookie is never invalidated.
        if (collector != null) {
            // Always reinitialize properties.
            initPropertiesFromCollector(true);
            propertyCookie = null;
        }

        return properties;
    }

    public synchronized String getPropertyCookie() {
        // The cookie is computed lazily. Passing false fetches from the collector only if no map
        // is held yet, so a map already fetched by getPropertyMap is hashed as it is.
        if (propertyCookie == null) {
            initPropertiesFromCollector(false);
            propertyCookie = makePropertyCookie(properties);
        }

        return propertyCookie;
    }

    // Public HELPERS

    public AgentProperties(Map<String, String> properties) {
        // getClass() throws NullPointerException on a null argument, so null is rejected at
        // construction.
        properties.getClass();

        this.properties = properties;
        this.collector = null;
    }

    public AgentProperties(PropertiesCollector collector) {
        // A null collector is rejected the same way. The map stays null until the first access
        // fetches it.
        collector.getClass();

        this.properties = null;
        this.collector = collector;
    }

    // Private HELPERS

    private void initPropertiesFromCollector(boolean reset) {
        // reset=true forces a new fetch, and reset=false fetches only when nothing is held yet.
        // Instances built from a fixed map (collector null) are never changed here.
        if ((collector != null) && (reset || (properties == null))) {
            properties = collector.getProperties();
        }
    }

    // STATIC HELPERS

    static String makePropertyCookie(Map<String, String> properties) {
        final byte[] intBuffer = new byte[4];
        final Charset utf8 = Charset.forName("UTF-8");

        final MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Sorting the names makes the cookie independent of the map's iteration order, so equal
        // maps of any Map type give the same cookie.
        final List<String> names = new ArrayList<String>(properties.keySet());
        Collections.sort(names);

        // The count and every key and value length are written as 4-byte prefixes, so entry
        // boundaries can't be confused. For example, {"ab":"c"} feeds length 2 then length 1,
        // while {"a":"bc"} feeds 1 then 2, and the two give different digests.
        dig.update(encodeInt(names.size(), intBuffer));

        for (String name : names) {
            String value = properties.get(name);

            byte[] k = name.getBytes(utf8);
            // A null value makes getBytes throw NullPointerException, so every value in the map
            // must be non-null.
            byte[] v = value.getBytes(utf8);

            dig.update(encodeInt(k.length, intBuffer));
            dig.update(k);
            dig.update(encodeInt(v.length, intBuffer));
            dig.update(v);
        }

        // SHA-256 yields 32 bytes, which become 64 hex characters.
        byte[] hash = dig.digest();

        Formatter fmt = new Formatter(Locale.US);
        try {
            for (byte b : hash) {
                // For a negative byte, %x formats the value plus 256, so (byte) -1 becomes "ff"
                // and every byte gives exactly two digits.
                fmt.format("%02x", b);
            }

            return fmt.toString().toLowerCase(Locale.US);
        } finally {
            fmt.close();
        }
    }

    /**
     * Writes v big-endian into the caller's 4-byte buffer and returns that same array. For
     * example, 300 becomes 00 00 01 2C. The buffer is reused, so each result must be consumed, as
     * dig.update does, before the next call.
     */
    static byte[] encodeInt(int v, byte[] buffer) {
        buffer[0] = (byte) (v >> 24);
        buffer[1] = (byte) (v >> 16);
        buffer[2] = (byte) (v >> 8);
        buffer[3] = (byte) (v);

        return buffer;
    }

}
