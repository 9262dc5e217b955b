/*
 * Handle is a serializable value naming a path together with either a version number or a commit
 * id. It parses the text form "path.version" or "path#commit", where any "&" first becomes "/". It
 * can also be taken from a Persistent object's persistence data. toString writes it back in the
 * same text form.
 */
package com.torrotix.air.vc;

import java.io.Serializable;
import java.util.Objects;

// a handle consists of a path string and either a version or a commit id
public class Handle implements Serializable {

	private static final long serialVersionUID = -6800337243625427612L;
	private final String path;
	private final Integer version;
	private final Long commit;
	
	public Handle(String handleString) {
	    // The replacement runs before the separators are found, so "a&b.3" parses as path "a/b"
	    // with version 3.
	    handleString = handleString.replace("&", "/");
	    int lastPeriod = handleString.lastIndexOf(".");
	    int lastHash = handleString.lastIndexOf("#");
	    
	    // Whichever separator comes last wins. "x#5.2" gives path "x#5" and version 2.
	    // "dir/file.txt" tries to parse "txt" as a number and throws NumberFormatException.
	    if (lastPeriod > -1 && lastPeriod > lastHash) {
    	    this.path = handleString.substring(0, lastPeriod);
    		String versionString = handleString.substring(lastPeriod + 1);
    		this.version = Integer.valueOf(versionString);
    		this.commit = null;
	    }
	    else if (lastHash > -1 && lastHash > lastPeriod) {
    	    this.path = handleString.substring(0, lastHash);
    		String commitString = handleString.substring(lastHash + 1);
    		this.commit = Long.valueOf(commitString);
    		this.version = null;
	    }
	    else {
	        // This is reached only when neither "." nor "#" is present.
	        throw new IllegalArgumentException("Unexpected handle format: " + handleString);
	    }
	}
	
	public Handle(Persistent persistent) {
	    PersistenceData pData = persistent.getPersistenceData();
	    this.path = pData.getPath();
	    // Takes the relative version from the persistence data and never sets a commit.
	    this.version = pData.getRelativeVersion();
	    this.commit = null;
	}
	
	public Handle(String path, Integer version) {
	    // The string is built and parsed again, so "&" in the path also turns into "/" here.
	    this(path + "." + version);
	    
	    if (version == null) {
	        throw new IllegalArgumentException("Version cannot be null.");
	    }
	}

    public Handle(String path, Long commit) {
        this(path + "#" + commit);
        
        if (commit == null) {
            throw new IllegalArgumentException("Commit cannot be null.");
        }
    }
	
	public String getPath() {
		return path;
	}

	public Integer getVersion() {
		return version;
	}

    public Long getCommit() {
        return commit;
    }

    @Override
    public String toString() {
        // When neither field is set, only the path is returned.
        String result = path;
        if (version != null) {
            result += "." + version;
        }
        else if (commit != null) {
            result += "#" + commit;
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof Handle) {
            Handle otherHandle = (Handle)other;
            // Two handles are equal only if path, version and commit all match. Objects.equals
            // treats two nulls as equal.
            result = this.path.equals(otherHandle.getPath())
                    && Objects.equals(this.version, otherHandle.getVersion())
                    && Objects.equals(this.commit, otherHandle.getCommit());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + (version != null ? version.intValue() : 0);
        if (commit != null) {
            hash += commit.hashCode();
        }
        hash = hash * 31 + getPath().hashCode();
        hash = hash * 31 + this.getClass().hashCode();
        return hash;
    }
}
