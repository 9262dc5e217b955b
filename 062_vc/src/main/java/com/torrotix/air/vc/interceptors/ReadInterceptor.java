package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

/**
 * Called by the repository when a persistent is restored; throwing refuses the read.
 */
public interface ReadInterceptor {
    public void interceptRead(Persistent persistent);
}
