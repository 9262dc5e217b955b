/*
 * Registry shared across the process, created once in the static initializer, that holds dirty,
 * write and read interceptor lists. Registering, copying and clearing are synchronized on the
 * registry. It is also a read and write interceptor itself, passing each call on to every
 * registered one in registration order. Dirty interceptors are only stored and handed out here.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the registered dirty, read and write interceptors and calls
 * the read and write ones when a persistent is being read or written
 */
public class InterceptorRegistry implements ReadInterceptor, WriteInterceptor {
    
    /**
     * Set once during class initialization; the public constructor can still create separate
     * registries that do not share these lists.
     */
    private static InterceptorRegistry instance; 

    public static InterceptorRegistry getInstance() {
        return instance;
    }

    static {
        instance = new InterceptorRegistry();
    }
    
    private List<DirtyInterceptor> dirtyInterceptors;
    private List<WriteInterceptor> writeInterceptors;
    private List<ReadInterceptor> readInterceptors;
    
    public InterceptorRegistry() {
        this.dirtyInterceptors = new ArrayList<DirtyInterceptor>();
        this.writeInterceptors = new ArrayList<WriteInterceptor>();
        this.readInterceptors = new ArrayList<ReadInterceptor>();
    }
    
    public synchronized void registerDirtyInterceptor(DirtyInterceptor interceptor) {
        dirtyInterceptors.add(interceptor);
    }

    public synchronized void registerWriteInterceptor(WriteInterceptor interceptor) {
        writeInterceptors.add(interceptor);
    }

    public synchronized void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads register
     * or clear.
     */
    public synchronized List<DirtyInterceptor> getDirtyInterceptors() {
        return new ArrayList<DirtyInterceptor>(dirtyInterceptors);
    }

    public synchronized List<WriteInterceptor> getWriteInterceptors() {
        return new ArrayList<WriteInterceptor>(writeInterceptors);
    }
    
    public synchronized List<ReadInterceptor> getReadInterceptors() {
        return new ArrayList<ReadInterceptor>(readInterceptors);
    }
    

    public synchronized void clear() {
        readInterceptors.clear();
        writeInterceptors.clear();
        dirtyInterceptors.clear();
    }

    @Override
    public void interceptRead(Persistent persistent) {
        // Loops over a snapshot, so an interceptor registered during the loop is called only from
        // the next read onward; an exception stops the remaining interceptors.
        for (ReadInterceptor interceptor : getReadInterceptors()) {
            interceptor.interceptRead(persistent);
        }
    }

    @Override
    public void interceptWrite(Persistent persistent) {
        for (WriteInterceptor interceptor : getWriteInterceptors()) {
            interceptor.interceptWrite(persistent);
        }
    }
}
