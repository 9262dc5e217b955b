/*
 * Properties whose keys() and entrySet() hand out the entries in key order. Both build a fresh
 * sorted copy of the current entries through sorted(), so callers that iterate either view, such
 * as store, see the same order.
 */
package com.torrotix.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that list and store their keys in sorted order.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(sorted().keySet());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // The sorted entries are copied into a LinkedHashSet, which keeps their order. The result
        // is a read-only snapshot, so changes made after the call do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted().entrySet()));
    }

    /** Stores with no comment line (a date line is still written). */
    public void store(OutputStream out) throws IOException {
        store(out, null);
    }

    private synchronized TreeMap<Object, Object> sorted() {
        // Keys compare by their String.valueOf text, which also lets non-String keys sort: keys
        // "b", "a", "c" come out as a, b, c.
        TreeMap<Object, Object> map = new TreeMap<Object, Object>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        for (Map.Entry<Object, Object> e : super.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }
}
