package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called by the repository when a persistent is about to be committed; throwing refuses it.
 */
public interface WriteInterceptor {
    public void interceptWrite(Persistent persistent);
}
