package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data required to persist persistents
 */
public class PersistenceData implements Serializable {
    /**
     * For serializable
     */
    private static final long serialVersionUID = 523523623621L;
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(PersistenceData.class);

    /**
     * Holds this persistent data
     */
    private final Persistent persistent;
    /**
     * The object's path
     */
    private String path;
    /**
     * The dirty state of the object
     */
    private boolean dirty;
    /**
     * The deleted state of the object
     */
    private boolean deleted;
    /**
     * The commit ID the object was based off of
     */
    private long commit;
    /**
     * The version of the object
     */
    private int relativeVersion;
    /**
     * The latest version of the object
     */
    private int versionCount;

    /**
     * Constructor
     * @param persistent  the persistent used for persistent data.
     * @param isDirty     if the data is dirty, or has not been commited yet
     */
    public PersistenceData(Persistent persistent, boolean isDirty) {
        // The fields start at these defaults before the null check, and only dirty is then taken
        // from the argument. Path stays null until setPath is called.
        this.path = null;
        this.dirty = false;
        this.deleted = false;
        this.commit = 0L;
        this.relativeVersion = 0;
        this.versionCount = 0;
        // A null persistent is rejected with IllegalArgumentException, since setDirty hands it to
        // every dirty interceptor.
        if (persistent == null) {
            throw new IllegalArgumentException(
                    "Cannot create PersistentData without a persistent");
        }
        this.persistent = persistent;
        this.dirty = isDirty;
    }

    /**
     * @return whether or not this persistent is dirty, or uncommited changes
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag. The dirty interceptors run when the object first becomes dirty.
     * @param dirty  whether or not the object is dirty
     */
    public void setDirty(boolean dirty) {
        // Interceptors fire only on a change from clean to dirty. Setting dirty again, or clearing
        // it, fires nothing. They run before the flag is stored, so if one throws, the object
        // stays clean.
        if (!this.dirty && dirty) {
            List<DirtyInterceptor> dirtyInterceptors = InterceptorRegistry.getInstance().getDirtyInterceptors();
            // Path may still be null here if setPath has not been called yet.
            if (log.isTraceEnabled()) {
                log.trace("Dirtying persistent " + path);
            }
            for (DirtyInterceptor di : dirtyInterceptors) {
                di.interceptDirty(persistent);
            }
        }
        this.dirty = dirty;
    }

    /**
     * @return whether or not the object is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Sets the deleted flag. Deleting an object also marks it dirty.
     * @param deleted whether or not the object is deleted
     */
    public void setDeleted(boolean deleted) {
        // Deleting marks the object dirty first, so the dirty interceptors run. Undeleting leaves
        // the dirty flag as it is.
        if (deleted) {
            setDirty(true);
        }
        this.deleted = deleted;
    }

    /**
     * Sets the deleted flag directly, without setting it to dirty.
     * @param deleted whether or not to delete without setting it to dirty. 
     */
    protected void internalSetDeleted(boolean deleted) {
        // Used by PersistentReader.restore, so loading a deleted record neither makes the object
        // dirty nor fires interceptors.
        this.deleted = deleted;
    }

    /**
     * Sets the commit number
     * @param commit the commit ID
     */
    protected void setCommit(long commit) {
        this.commit = commit;
    }

    /**
     * @return the commit ID of this object
     */
    public long getCommit() {
        return commit;
    }

    /**
     * Sets the version of this object
     * @param version the version to set 
     */
    protected void setRelativeVersion(int version) {
        this.relativeVersion = version;
    }

    /**
     * @return the version of this object
     */
    public int getRelativeVersion() {
        return relativeVersion;
    }

    /**
     * Sets the latest version of this object
     * @param versionCount the version count to set
     */
    protected void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    /**
     * @return the latest version of this object
     */
    public int getVersionCount() {
        return versionCount;
    }

    /**
     * Sets the path on the object
     * @param path  the object's path
     */
    public void setPath(String path) {
        // Once a path has been set, it can never be put back to null.
        if (path == null) {
            throw new IllegalArgumentException("Cannot set a null path.");
        }
        this.path = path;
    }

    /**
     * @return the object's path
     */
    public String getPath() {
        return path;
    }
}
