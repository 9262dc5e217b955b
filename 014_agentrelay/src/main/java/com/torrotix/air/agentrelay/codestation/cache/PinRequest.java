/*
 * Groups the pins for one pinAndSchedule call. Callers fill toPin, and on success Tracker copies
 * those pins into toUnpin, so a later unpin call releases exactly what was pinned.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class PinRequest {

    /**
     * Shared instance backed by immutable empty lists, so nothing can be added to it.
     */
    static final PinRequest ZERO = new PinRequest(0);

    final List<Pin> toPin;
    final List<Pin> toUnpin;

    /** Unpins every pin in the requests' {@code toUnpin} lists. */
    static void unpin(Tracker tracker, Collection<PinRequest> reqs) throws IOException {
        final Iterator<Pin> i = reqs.stream()
            .map(r -> r.toUnpin)
            .flatMap(Collection::stream)
            .iterator();

        tracker.unpin(i);
    }

    PinRequest() {
        this.toPin = new ArrayList<>();
        this.toUnpin = new ArrayList<>();
    }

    /** Zero Pin constructor */
    private PinRequest(int dummy) {
        this.toPin = Collections.emptyList();
        this.toUnpin = Collections.emptyList();
    }
}
