package com.torrotix.commons.util;

import java.util.UUID;

/**
 * Makes IDs that are unique across processes and machines (random UUIDs).
 */
public final class UniqueIDGenerator {

    private UniqueIDGenerator() {
    }

    public static String getNextID() {
        return UUID.randomUUID().toString();
    }
}
