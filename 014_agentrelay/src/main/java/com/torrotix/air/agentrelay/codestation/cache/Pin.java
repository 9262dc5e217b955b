/*
 * Represents one caller's hold on a chunk: a pin carries the chunk ID and, while active, the
 * tracker entry it holds. Tracker sets and releases that entry under its lock. The debug subclass
 * records where a pin was set and reports it from finalization if it was never released.
 */
package com.torrotix.air.agentrelay.codestation.cache;

class Pin {

    private final ChunkId id;
    private volatile TrackerEntry entry;

    Pin(ChunkId id) {
        Util.checkNull(id);

        this.id = id;
    }

    ChunkId id() {
        return id;
    }

    TrackerEntry entry() {
        return this.entry;
    }

    boolean isActive() {
        return this.entry != null;
    }

    /**
     * Rejects a null entry, a second set before release, and an entry for a different chunk.
     */
    void setEntry(TrackerEntry entry) {
        Util.check(entry != null, "pinning null entry: chunk=%s", id);
        Util.check(this.entry == null, "over-writing pin: chunk=%s", id);
        Util.check(id.equals(entry.id()), "invalid chunk ID: pin=%s entry=%s", id, entry.id());

        this.entry = entry;
    }

    void release() {
        this.entry = null;
    }

    static class LeakDebugPin extends Pin {

        private volatile Exception pinner;

        LeakDebugPin(ChunkId id) {
            super(id);
        }

        @Override
        protected void finalize() {
            TrackerEntry e = entry();
            if (e != null) {
                release();
                Exception p = pinner;
                Util.checkEx(false, p, "leaked pin: chunk=%s", id());
            }
        }

        @Override
        void setEntry(TrackerEntry entry) {
            super.setEntry(entry);
            this.pinner = new Exception("PIN TRACE");
        }
    }
}
