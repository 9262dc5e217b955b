/*
 * Holds one parent role's name with its set of parent folders and its set of allowed names,
 * handing both sets out only as read-only views. The folder set is stored as given and is not
 * defaulted, so a null value makes getParentFolders throw NullPointerException.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ud.ext;

import java.util.Collections;
import java.util.Set;

public class AllowedParentRole {

    private String parentRoleName;
    private Set<String> parentDirectories;
    private Set<String> allowedNames;

    public AllowedParentRole(String parentRoleName, Set<String> parentDirectories, Set<String> allowedNames) {
        this.parentRoleName = parentRoleName;
        this.parentDirectories = parentDirectories;
        // A null allowedNames becomes the empty set, so getAllowedNames always has a set to wrap.
        if (allowedNames == null) {
            this.allowedNames = Collections.emptySet();
        }
        else {
            this.allowedNames = allowedNames;
        }
    }

    public String getName() {
        return parentRoleName;
    }

    public Set<String> getParentFolders() {
        return Collections.unmodifiableSet(parentDirectories);
    }

    public Set<String> getAllowedNames() {
        return Collections.unmodifiableSet(allowedNames);
    }
}
