package com.torrotix.air.devilfish;

/**
 * Told when the server's web URL becomes known or changes.
 */
public interface WebUrlListener {

    void updateServerUrl(String serverUrl);
}
