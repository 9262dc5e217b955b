package com.torrotix.air.devilfish.common;

/**
 * The apps of a container, by name.
 */
public interface SaAppRegistry {

    void addApp(SaApp app);

    SaApp getAppForName(String name);
}
