package com.torrotix.persistence;

import java.util.UUID;

/**
 * Creates the ids of persistent objects.
 */
public final class IDGenerator {

    public static UUID createID() {
        return UUID.randomUUID();
    }

    private IDGenerator() {
    }
}
