package com.torrotix.air.plugin_command;

/**
 * This interface defines plug-in-specific XML configuration data.
 *
 * Plug-ins can bundle a file called "plugin-extensions.xml" which can contain special,
 * extended configuration information specific to that plug-in.
 */
public interface Extension {
    /**
     * Checks if this extension descriptor has an API that is compatible to the given
     * extension descriptor.
     *
     * @param that the other descriptor.
     *
     * @return true if the two descriptor are API compatible, false otherwise.
     */
    public boolean apiEquals(Extension that);
}
