/*
 * Keeps one value per SessionLocal instance in a map held by the current transaction state, which
 * is reached through a TxManagerReference. get fills an empty slot lazily from initialValue, set
 * overwrites the slot, and remove drops it. Every access throws when there is no state or when
 * session-local storage is inactive.
 */
package com.torrotix.persistence.hibernate;

import com.torrotix.commons.util.Check;

import java.util.Map;

public class SessionLocal<T> {

    private final TxManagerReference ref;

    public SessionLocal(TxManager txman) {
        // The cast requires the TxManager to also be a TxManagerReference, or a ClassCastException
        // is thrown.
        this((TxManagerReference) txman);
    }

    public SessionLocal(TxManagerReference ref) {
        Check.nonNull(ref);
        this.ref = ref;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (state != null && state.isSessionLocalStorageActive()) {
            Map<SessionLocal<?>, Object> map =
                    state.initSessionLocalMap();
            // containsKey is used instead of a null check, so a stored null still counts as set
            // and initialValue runs only once per state.
            if (map.containsKey(this)) {
                return (T) map.get(this);
            }
            T value = initialValue();
            map.put(this, value);
            return value;
        }
        else {
            throw new RuntimeException("Session locals unavailable");
        }
    }

    public void set(T value) {
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (state != null && state.isSessionLocalStorageActive()) {
            Map<SessionLocal<?>, Object> map =
                    state.initSessionLocalMap();
            map.put(this, value);
        }
        else {
            throw new RuntimeException("Session locals unavailable");
        }
    }

    public void remove() {
        TxManager.TxState state = ref.getTxManager().getTxState();
        if (state != null && state.isSessionLocalStorageActive()) {
            Map<SessionLocal<?>, Object> map =
                    state.getSessionLocalMap();
            if (map != null) {
                map.remove(this);
            }
        }
        else {
            throw new RuntimeException("Session locals unavailable");
        }
    }

    protected TxManager getTxManager() {
        return ref.getTxManager();
    }

    /**
     * Subclasses override this to supply a default; the base null is cached on the first get.
     */
    protected T initialValue() {
        return null;
    }

}
