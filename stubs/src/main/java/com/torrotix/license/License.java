// Stand-in for the maker's licence library (cannot be had): a signed file as PluginSignatureValidator reads it; the stand-in reader never yields one.
package com.torrotix.license;

public interface License {
    /** The names of the entries the file signs. */
    String[] getPropertyNameArray();

    /** The values listed for one name. */
    String[] getPropertyValueArray(String name);
}
