/*
 * Identifies a cached entry by path and version, taken either from a Persistent's persistence data
 * or from fixed values given at construction. Equality, hashing and ordering all go through
 * getPath and getVersion. So a key built from a Persistent matches a fixed key with the same path
 * and relative version, and keys sort by path, then version.
 */
package com.torrotix.air.vc;

import java.util.Objects;

final class VCCacheKey implements Comparable<VCCacheKey> {

    final Persistent persistent;
    final String path;
    final Integer version;

    
    /**
     * Path and version are not stored here; getPath and getVersion read them from the Persistent
     * on each call.
     */
    public VCCacheKey(Persistent persistent) {
        this.persistent = persistent;
        path = null;
        version = null;
    }
    
    /**
     * Both values are required because hashCode and compareTo call methods on them directly.
     */
    public VCCacheKey(String path, Integer version) {
        if (path == null) {
            throw new IllegalArgumentException("Path must be non-null");
        }
        if (version == null) {
            throw new IllegalArgumentException("Version must be non-null");
        }
        this.path = path;
        this.version = version;
        this.persistent = null;
    }
    
    public Integer getVersion() {
        if (persistent != null) {
            return persistent.getPersistenceData().getRelativeVersion();
        } else {
            return version;
        }
    }
    
    public String getPath() {
        if (persistent != null) {
            return persistent.getPersistenceData().getPath();
        } else {
            return path;
        }
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof VCCacheKey) {
            VCCacheKey otherPersistent = (VCCacheKey) other;
            return (Objects.equals(this.getVersion(), otherPersistent.getVersion())
                    && Objects.equals(this.getPath(), otherPersistent.getPath()));
        } else {
            return false;
        }
    }

    /**
     * Returns true if this key represents a path whose parent is the 'path' argument
     * @param path candidate parent path
     */
    public boolean isDirectChildOf(String path) {
        String thisPath = getPath();
        // For example, "a/b" is a direct child of "a", but "a/b/c" is not. The character after the
        // prefix must be the separator.
        return (thisPath.length() > path.length()
                && thisPath.startsWith(path)
                && thisPath.charAt(path.length()) == '/'
                && thisPath.substring(path.length() + 1).indexOf("/") == -1);
    }

    @Override
    public int hashCode() {
        int hashCode = 47; // Start hashcode with a prime
        
        // Hashes version then path, the same two values equals compares, so equal keys always hash
        // alike.
        hashCode = 7 * hashCode + this.getVersion().hashCode();
        hashCode = 7 * hashCode + this.getPath().hashCode();
        return hashCode;
    }

    public int compareTo(VCCacheKey o) {
        int stringComp = this.getPath().compareTo(o.getPath());
        if (stringComp == 0) {
            // On equal paths the version decides, e.g. ("a", 1) sorts before ("a", 2), while "a"
            // sorts before "a/b" whatever their versions.
            return this.getVersion().compareTo(o.getVersion());
        }
        else {
            return stringComp;
        }
    }
}
