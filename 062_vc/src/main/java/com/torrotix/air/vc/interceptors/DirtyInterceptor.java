package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called by the repository when a persistent is first marked dirty.
 */
public interface DirtyInterceptor {
    public void interceptDirty(Persistent persistent);
}
