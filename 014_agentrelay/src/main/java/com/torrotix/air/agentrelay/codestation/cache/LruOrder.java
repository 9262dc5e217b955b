/*
 * Orders tracker entries by last access time ascending, so the least recently accessed entry sorts
 * first.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.Serializable;
import java.util.Comparator;

class LruOrder implements Comparator<TrackerEntry>, Serializable {
    private static final long serialVersionUID = 1L;
    @Override
    public int compare(TrackerEntry a, TrackerEntry b) {
        return Long.compare(a.lastAccessTime(), b.lastAccessTime());
    }
}
