package com.torrotix.commons.util.unix;

/**
 * A path worked out once, on first use; {@link #initialValue()} may give null (not found).
 */
abstract class PathSupplier {

    private boolean done;
    private String value;

    protected abstract String initialValue();

    public synchronized String get() {
        if (!done) {
            value = initialValue();
            done = true;
        }
        return value;
    }
}
