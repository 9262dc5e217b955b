package com.torrotix.air.agentrelay.codestation;

/**
 * Holds the relay's RelayHttpContextProvider for the servlet filter, which Jetty creates by class.
 */
public class RelayHttpContextProviderLookup {
    private static volatile RelayHttpContextProvider provider;

    public static void set(RelayHttpContextProvider p) {
        provider = p;
    }

    public static RelayHttpContextProvider get() {
        return provider;
    }
}
