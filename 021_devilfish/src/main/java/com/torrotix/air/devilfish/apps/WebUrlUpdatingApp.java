package com.torrotix.air.devilfish.apps;

import com.torrotix.air.devilfish.WebUrlListener;
import com.torrotix.air.devilfish.common.BaseSaApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A copy-on-write list lets a listener be added while an update runs; the running loop keeps the
 * list as it was when it began.
 */
public abstract class WebUrlUpdatingApp extends BaseSaApp implements WebUrlListener {
    /* Listeners that receive server URL updates */
    private final List<WebUrlListener> webUrlListeners = new CopyOnWriteArrayList<WebUrlListener>();

    /**
     * Accept an update to the server URL and forward it to all registered
     * listeners.
     * 
     * @param serverUrl the URL for the server.
     */
    @Override
    public void updateServerUrl(String serverUrl) {
        // With no listeners registered, the update is simply dropped.
        for (WebUrlListener listener : webUrlListeners) {
            listener.updateServerUrl(serverUrl);
        }
    }
    
    /**
     * Add a web URL listener.
     * 
     * @param listener event listener to handle web URL updates.
     */
    public void addWebUrlListener(final WebUrlListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        this.webUrlListeners.add(listener);
    }
}
