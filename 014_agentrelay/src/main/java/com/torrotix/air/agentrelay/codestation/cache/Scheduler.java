/*
 * Queues chunk transfers for consumer threads in two tiers and serves the fast queue before the
 * slow one. Each schedule call becomes one request holding an ordered entry list plus a set for
 * membership tests. Requests in a queue take turns, giving up one entry per poll. All queue state
 * is guarded by the Scheduler monitor: Schedule.add, take and unschedule synchronize on it, and
 * poll requires it to be held. Taking an entry removes it from every other request, so a chunk
 * scheduled twice is handed out once.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

class Scheduler {

    private static final Logger log = Logger.getLogger(Scheduler.class);

    private final CacheConfig config;

    private final Queue<Req> fastQ;
    private final Queue<Req> slowQ;

    private final Schedule fastSchedule;
    private final Schedule slowSchedule;

    /**
     * entryQ keeps the hand-out order and entries mirrors it for membership tests; both must hold
     * the same entries.
     */
    private static class Req {
        Queue<TrackerEntry> entryQ;
        Set<TrackerEntry> entries;
    }

    static abstract class Schedule {

        public abstract void add(Collection<TrackerEntry> entries);
    }

    Scheduler(CacheConfig config) {
        Util.checkNull(config);

        this.config = config;
        this.fastQ = new LinkedList<>();
        this.slowQ = new LinkedList<>();

        this.fastSchedule = new FastSchedule();
        this.slowSchedule = new SlowSchedule();
    }

    Schedule getFastSchedule() {
        return this.fastSchedule;
    }

    Schedule getSlowSchedule() {
        return this.slowSchedule;
    }

    /**
     * Monitor methods; these acquire the scheduler lock.
     */

    synchronized TrackerEntry take() throws InterruptedException {
        TrackerEntry e;
        // Loops rather than waiting once, so a wakeup that finds both queues empty, including a
        // spurious one, waits again.
        while ((e = poll()) == null) {
            log.trace("Waiting to unqueue");
            wait();
        }

        // schedule0 wakes only one waiter per request, so a consumer that leaves work behind
        // passes the wakeup on to the next one.
        if (! fastQ.isEmpty() || ! slowQ.isEmpty()) {
            log.trace("Notifying next consumer");
            notify();
        }

        return e;
    }

    /**
     * Cancels the transfer only while the entry is still queued; once a consumer has taken it,
     * removed stays false and the transfer keeps running.
     */
    synchronized void unschedule(TrackerEntry entry) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Will attempt unschedule: chunk=%s", entry.id()));
        }

        boolean removed = false;
        removed |= clearEntryRefs(entry, fastQ);
        removed |= clearEntryRefs(entry, slowQ);

        if (removed) {
            entry.cancelXfer();

            if (log.isDebugEnabled()) {
                log.debug(String.format("Did unschedule: chunk=%s", entry.id()));
            }
        }
    }

    /** Caller must hold the scheduler lock. */
    TrackerEntry poll() {
        checkHoldsSchedulerLock();

        TrackerEntry entry = poll0(fastQ);
        if (entry == null) {
            entry = poll0(slowQ);
        }

        if (entry != null && log.isDebugEnabled()) {
            log.debug(String.format("Unqueued: chunk=%s", entry.id()));
        }

        return entry;
    }

    private void checkHoldsSchedulerLock() {
        if (config.isCheckLocking()) {
            Util.check(Thread.holdsLock(this), "not holding scheduler lock");
        }
    }

    private TrackerEntry poll0(Queue<Req> q) {
        checkHoldsSchedulerLock();

        TrackerEntry entry = null;

        Req req;
        // Pulls one entry from the head request. With a fast queue of [A: a1,a2][B: b1], polls
        // return a1, b1, then a2, because A moves to the tail after each turn.
        if ((req = q.poll()) != null && (entry = pollReqAndRequeue(req, q)) != null) {
            return entry;
        }

        return null;
    }

    /** Caller must hold the scheduler lock. */
    private void schedule0(Collection<TrackerEntry> entries, Queue<Req> q) {
        checkHoldsSchedulerLock();
        Util.check(! entries.isEmpty(), "no entries to schedule");

        Req req = new Req();
        req.entryQ = new LinkedList<>(entries);
        req.entries = new HashSet<>(req.entryQ);
        // A size mismatch means the collection held duplicate entries.
        Util.check(req.entryQ.size() == req.entries.size(), "invalid entries collection");

        for (TrackerEntry entry : entries) {
            Util.check(! entry.cached() && ! entry.transferring(), "scheduled entry that does not need to be scheduled");

            if (log.isDebugEnabled()) {
                log.debug(String.format("Scheduled: chunk=%s", entry.id()));
            }

            // initXfer runs under the scheduler lock before the request becomes visible to
            // consumers.
            entry.initXfer();
        }

        q.add(req);

        log.trace("Notifying consumer");
        notify();
    }

    /**
     * @return {@code null} if {@code req.entryQ} is empty.
     */
    private TrackerEntry pollReqAndRequeue(Req req, Queue<Req> q) {
        TrackerEntry entry = req.entryQ.poll();
        if (entry != null) {
            req.entries.remove(entry);

            // Drops the entry from every other queued request, so an entry scheduled in several
            // requests is returned once; requests left empty are removed.
            clearEntryRefs(entry, fastQ);
            clearEntryRefs(entry, slowQ);

            if (! req.entryQ.isEmpty()) {
                q.add(req);
            }

            return entry;
        }
        else {
            return null;
        }
    }

    /**
     * @return {@code true} if the entry was removed from any request, {@code false} otherwise.
     */
    private boolean clearEntryRefs(TrackerEntry entry, Queue<Req> q) {
        boolean removed = false;

        Iterator<Req> i = q.iterator();
        while (i.hasNext()) {
            Req req = i.next();

            if (req.entries.remove(entry)) {
                removed = true;
                req.entryQ.remove(entry);
            }

            if (req.entryQ.isEmpty()) {
                i.remove();
            }
        }

        return removed;
    }

    private final class FastSchedule extends Schedule {

        FastSchedule() {}

        @Override
        public void add(Collection<TrackerEntry> entries) {
            // Locks the outer Scheduler, the same monitor that take and unschedule use, so
            // schedule0's lock check passes and its notify call is legal.
            synchronized (Scheduler.this) {
                Scheduler.this.schedule0(entries, fastQ);
            }
        }
    }

    private final class SlowSchedule extends Schedule {

        SlowSchedule() {}

        @Override
        public void add(Collection<TrackerEntry> entries) {
            synchronized (Scheduler.this) {
                Scheduler.this.schedule0(entries, slowQ);
            }
        }
    }
}
