/*
 * Holds the settings of one property group beyond the base group: an optional special type, the
 * name of its default-name property, a set of default child folders, and a map from each allowed
 * parent role to the folder names allowed under it. The add and remove methods change these
 * collections in place, and the getters return read-only views of them.
 */
package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UDPluginPropertyGroup 
        extends PluginPropertyGroup {
    private UDPluginPropertyGroupSpecialType specialType;
    private String defaultNameProperty;

    /**
     * Maps each parent role to its folder names; a role can be present with an empty set.
     */
    private Map<String, Set<String>> allowedParentRoles = new HashMap<String, Set<String>>();

    private Set<String> defaultChildFolders = new HashSet<String>();
    
    public UDPluginPropertyGroup(PropertyGroupType type) {
        super(type);
    }
    
    public UDPluginPropertyGroup(PropertyGroupType type, 
            UDPluginPropertyGroupSpecialType specialType) {
        super(type);
        this.specialType = specialType;
    }
    
    public void setSpecialType(UDPluginPropertyGroupSpecialType specialType) {
    	this.specialType = specialType;
	}
	
	public UDPluginPropertyGroupSpecialType getSpecialType() {
        return specialType;
    }
	
	public void setDefaultNameProperty(String defaultNameProperty) {
	    this.defaultNameProperty = defaultNameProperty;
	}
	
	public String getDefaultNameProperty() {
	    return defaultNameProperty;
	}
	
	/**
	 * Gets or creates the set for the role, so repeated calls for one role add to the same set.
	 */
	public void addAllowedParentRole(String allowedParentRole, String foldername) {
	    Set<String> folders = null;
	    if (this.allowedParentRoles.containsKey(allowedParentRole)) {
	        folders = this.allowedParentRoles.get(allowedParentRole);
	    } else {
	        folders = new HashSet<String>();
	        this.allowedParentRoles.put(allowedParentRole, folders);
	    }
	    folders.add(foldername);
	}
	
	/**
	 * Copies the given names into the group's own set with addAll, so later changes to the
	 * caller's set do not reach the group.
	 */
	public void addAllowedParentRole(String allowedParentRole, Set<String> foldernames) {
        Set<String> folders = null;
        if (this.allowedParentRoles.containsKey(allowedParentRole)) {
            folders = this.allowedParentRoles.get(allowedParentRole);
        } else {
            folders = new HashSet<String>();
            this.allowedParentRoles.put(allowedParentRole, folders);
        }
        folders.addAll(foldernames);
    }
	
	/**
	 * Does nothing for an unknown role; removing a role's last folder keeps the role, with an
	 * empty set.
	 */
	public void removeAllowedParentRoleFolder(String allowedParentRole, String foldername) {
	    if (this.allowedParentRoles.containsKey(allowedParentRole)) {
	        this.allowedParentRoles.get(allowedParentRole).remove(foldername);
	    }
	}
	
	public void removeAllowedParentRole(String allowedParentRole) {
	    this.allowedParentRoles.remove(allowedParentRole);
	}
	
	public void addDefaultChildFolder(String folder) {
	    this.defaultChildFolders.add(folder);
	}
	
	public void removeDefaultChildFolder(String folder) {
	    this.defaultChildFolders.remove(folder);
	}
	
	/**
	 * The view is unmodifiable but live, so it shows later additions and removals.
	 */
	public Set<String> getDefaultChildFolders() {
	    return Collections.unmodifiableSet(this.defaultChildFolders);
	}
	
	public Set<String> getAllowedParentRoles() {
	    return Collections.unmodifiableSet(this.allowedParentRoles.keySet());
	}
	
	/**
	 * Only the outer map is wrapped; the folder sets it returns are the group's own sets.
	 */
	public Map<String, Set<String>> getAllowedParentRolesMap() {
		return Collections.unmodifiableMap(this.allowedParentRoles);
	}
	
}
