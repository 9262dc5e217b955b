package com.torrotix.commons.fileutils.filelister;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implements a base class for Iterator types that can move to the next item based on logical state.
 */
abstract class SentinelIterator<T> implements Iterator<T> {
    /**
     * Holds one prefetched item, or the sentinel when nothing is prefetched.
     */
    private T item;

    /**
     * Constructor.
     */
    public SentinelIterator() {
        // The constructor does not call nextItem(), because subclass fields are not yet
        // initialized at this point.
        item = sentinel();
    }

    public boolean hasNext() {
        if (isSentinel(item)) {
            // Prefetching here means repeated hasNext() calls do not advance the iteration.
            item = nextItem();
        }
        return !isSentinel(item);
    }

    public T next() {
        T result = item;
        // Cleared before returning so the following call fetches a fresh item.
        item = sentinel();
        if (isSentinel(result)) {
            result = nextItem();
            if (isSentinel(result)) {
                throw new NoSuchElementException();
            }
        }
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses implement this to provide state specific logic and control for moving to the next item in the collection.
     * The logic should not be created in the constructor. If an item satisfies the conditions presented to it, then
     * it should be returned. If the conditions cannot be satisfied, then a sentinel must be return to signal the end
     * of the iteration state.
     *
     * @return the next item satisfying the conditions of this class. It should return sentinel if the conditions
     * cannot be satisfied.
     */
    protected abstract T nextItem();

    /**
     * Returns the sentinel value that marks the end of the iteration.
     *
     * @return sentinel
     */
    protected T sentinel() {
        // With null as the sentinel, nextItem() can never yield null as a real element, because a
        // null ends iteration.
        return null;
    }

    /**
     * Is item a sentinel object or not.
     *
     * @param item to check.
     * 
     * @return true if item is null.
     */
    protected boolean isSentinel(T item) {
        return item == null;
    }
}
