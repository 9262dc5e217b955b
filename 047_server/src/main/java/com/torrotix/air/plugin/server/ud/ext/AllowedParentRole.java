package com.torrotix.air.plugin.server.ud.ext;

import java.util.Collections;
import java.util.Set;

/**
 * Represents a parent folder of a Resource Folder of a plugin property group.
 * Contains the parent role name, the folders that were given by the plugin developer,
 * and names of these folders that are allowed for this parent type.
 */
public class AllowedParentRole {
    private String parentRoleName;
    private Set<String> parentDirectories;
    private Set<String> allowedNames;
    
    /**
     * @param name the resource role name of the parent folder
     *   example: root, application, application process
     * @param folders names of folders that specify the child has this ResourceRole of parent
     *   example: APPS, COMPONENTS, Blueprints
     * @param allowedNames names of folder that are allowed for this ResourceRole of parent
     *   example APPS
     */
    public AllowedParentRole(String name, Set<String> folders, Set<String> allowedNames) {
        this.parentRoleName = name;
        // Both sets are kept by reference, not copied, so later changes the caller makes to them
        // show through the getters.
        this.parentDirectories = folders;
        // A null allowedNames becomes an immutable empty set, so getAllowedNames never wraps null.
        // folders gets no such guard: if it is null, getParentFolders throws NullPointerException.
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

    /**
     * set of folders names that specify this Resource Role for the child
     * example: APPS, COMPONENT, Blueprints
     *
     * @return Unmodifiable set of parent folder names.
     */
    public Set<String> getParentFolders() {
        // Read-only view of the caller's set, so it reflects later changes to that set.
        return Collections.unmodifiableSet(parentDirectories);
    }
    
    /**
     * set of folders names that this ResourceRole is allowed to have.
     * example: APPS
     *
     * @return Unmodifiable set of allowed folder names.
     */
    public Set<String> getAllowedNames() {
        return Collections.unmodifiableSet(allowedNames);
    }
}
