package com.torrotix.air.vc;

import java.io.Serializable;
import java.util.Objects;

/**
 * A handle to a specific version of a persistent object. May be keyed on
 * path/commitNum, or on path/versionNum.
 */
public class Handle implements Serializable {
    private static final long serialVersionUID = -6800337243625427612L;
    
    /**
     * A handle parsed from a string has exactly one of version and commit set. The Persistent
     * constructor always leaves commit null.
     */
    private final String path;
    private final Integer version;
    private final Long commit;


    /**
     * Constructor.
     * The handle string has the format <path><delimiter><number>.
     * <path> is the path of the stored object.
     * <delimiter> is either "#" or "."; if "#" we assume the handle is
     * keyed on a commit number, and if "." we assume the handle is keyed
     * on the version number.
     * <number> is either an Integer or a Long.
     * 
     * @param handleString A string representation of the handle.
     */
    public Handle(String handleString) {
        // This runs before the delimiter search, so "a&b.3" yields path "a/b" and version 3.
        handleString = handleString.replace("&", "/");
        int lastPeriod = handleString.lastIndexOf(".");
        int lastHash = handleString.lastIndexOf("#");
        // Whichever delimiter comes last decides the key. "dir/x.y#5" is keyed on commit 5 with
        // path "dir/x.y", while "dir/x#y.2" is keyed on version 2 with path "dir/x#y". A string
        // with neither delimiter is rejected, and a suffix that is not a number fails in valueOf.
        if (lastPeriod > -1 && lastPeriod > lastHash) {
            path = handleString.substring(0, lastPeriod);
            String versionString = handleString.substring(lastPeriod + 1);
            version = Integer.valueOf(versionString);
            commit = null;
        }
        else if (lastHash > -1 && lastHash > lastPeriod) {
            path = handleString.substring(0, lastHash);
            String commitString = handleString.substring(lastHash + 1);
            Long incomingCommit = Long.valueOf(commitString);
            // A commit of 0 denotes the latest version.
            if (incomingCommit.longValue() == 0) {
                // Version -1 is the latest-version marker that readPersistentForHandle and
                // attemptRestoreFromCache test for. toString then yields "path.-1", which parses
                // back to this same handle.
                version = -1;
                commit = null;
            }
            else {
                commit = incomingCommit;
                version = null;
            }
        }
        else {
            throw new IllegalArgumentException(
                "Unexpected handle format: " + handleString);
        }
    }

    /**
     * Constructor.
     * Creates a handle for the given persistent.
     * @param persistent The persistent to create a handle for.
     */
    public Handle(Persistent persistent) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        path = persistenceData.getPath();
        version = persistenceData.getRelativeVersion();
        commit = null;
    }
    
    /**
     * Constructor.
     * Keyed on version.
     * @param path
     * @param version
     */
    public Handle(String path, Integer version) {
        // Building through the string form means any "&" in path also becomes "/".
        this(path + "." + version);
        if (version == null) {
            throw new IllegalArgumentException(
                "Version cannot be null.");
        }
    }
    
    /**
     * Constructor.
     * Keyed on commit.
     * @param path
     * @param commit
     */
    public Handle(String path, Long commit) {
        this(path + "#" + commit);
        if (commit == null) {
            throw new IllegalArgumentException(
                "Commit cannot be null.");
        }
    }
    
    /**
     * @return The path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The version.
     */
    public Integer getVersion() {
        return version;
    }
    
    /**
     * @return The commit number.
     */
    public Long getCommit() {
        return commit;
    }
    
    @Override
    /**
     * @return A <code>String</code> representation of this Handle that is
     * compatible with the Handle(String) constructor.
     */
    public String toString() {
        String result = path;
        if (version != null) {
            result += "." + version;
        }
        else if (commit != null) {
            result += "#" + commit;
        }
        return result;
    }
    
    /**
     * @return Whether the other Handle object has the same path, version
     * and commit as this Handle.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other != null)
            && (other instanceof Handle)) {
            Handle otherHandle = (Handle) other;
            result = ((this.path.equals(otherHandle.getPath()))
                // treat pairs of null versions as a match
                && (Objects.equals(this.version, otherHandle.getVersion())
                // treat pairs of null commits as a match
                && (Objects.equals(this.commit, otherHandle.getCommit()))));
        }
        return result;
    }

    /**
     * @return The hashCode for this handle, which is based on the version,
     * the commit (if present), the hashCode of the path and the class.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Every field compared in equals feeds the hash, so equal handles always hash equally.
        hash = hash * 31 + (getVersion() != null ? getVersion() : 0);
        if (commit != null) {
            hash += commit.hashCode();
        }
        hash = hash * 31 + getPath().hashCode();
        hash = hash * 31 + getClass().hashCode();
        return hash;
    }
}
