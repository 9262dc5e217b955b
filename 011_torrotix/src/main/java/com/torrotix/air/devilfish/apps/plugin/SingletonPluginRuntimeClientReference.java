/*
 * Hands out one PluginRuntimeClient held in a static field, so every instance returns whatever
 * client setClient last stored, or null before any call.
 */
package com.torrotix.air.devilfish.apps.plugin;

public class SingletonPluginRuntimeClientReference
        implements PluginRuntimeClientReference {
    private static final long serialVersionUID = 1L;
    
    
    private static PluginRuntimeClient singleton;


    public static void setClient(PluginRuntimeClient client) {
        singleton = client;
    }


    public PluginRuntimeClient getClient() {
        return singleton;
    }
}
