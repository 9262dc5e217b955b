package com.torrotix.air.vc;

/**
 * An object stored in the versioned-config repository. Its helper (see VCHelperRegistry) turns it
 * into XML and back; the persistence data holds its path, version and dirty state.
 */
public interface Persistent {
    public PersistenceData getPersistenceData();
}
