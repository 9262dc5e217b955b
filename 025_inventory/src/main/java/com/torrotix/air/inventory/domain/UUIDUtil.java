/*
 * Converts between UUIDs and the string columns of the inventory entities, passing null through in
 * both directions instead of throwing.
 */
package com.torrotix.air.inventory.domain;

import java.util.UUID;

class UUIDUtil {
    
    static UUID fromString(String s) {
        if (s == null) {
            return null;
        }
        return UUID.fromString(s);
    }
    
    static String toString(UUID id) {
        if (id == null) {
            return null;
        }
        return id.toString();
    }
    
    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private UUIDUtil() {
        throw new UnsupportedOperationException();
    }
}
