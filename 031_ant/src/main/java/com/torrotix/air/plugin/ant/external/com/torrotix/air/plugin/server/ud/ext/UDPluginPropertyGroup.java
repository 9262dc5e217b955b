/*
 * Extends a property group with an optional special type, a default name property, default child
 * folders and allowed parent roles keyed by role name. Both collections are created in each
 * constructor and returned only as read-only views, so callers change them through the add and
 * remove methods here. The set and map ignore duplicates rather than adding second entries.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext.PropertyGroupType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UDPluginPropertyGroup extends PluginPropertyGroup {

    private UDPluginPropertyGroupSpecialType specialType;
    private String defaultNameProperty;
    private Map<String, AllowedParentRole> allowedParentRoles;
    private Set<String> defaultChildFolders;

    public UDPluginPropertyGroup(PropertyGroupType propertyGroupType) {
        super(propertyGroupType);
        allowedParentRoles = new HashMap<String, AllowedParentRole>();
        defaultChildFolders = new HashSet<String>();
    }

    /**
     * Same as the one-argument constructor but also sets the special type, which the other leaves
     * null until setSpecialType is called.
     */
    public UDPluginPropertyGroup(PropertyGroupType propertyGroupType, UDPluginPropertyGroupSpecialType specialType) {
        super(propertyGroupType);
        this.specialType = specialType;
        allowedParentRoles = new HashMap<String, AllowedParentRole>();
        defaultChildFolders = new HashSet<String>();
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

    public void addDefaultChildFolder(String folder) {
        // A folder already in the set is ignored, so adding "bin" twice keeps one entry.
        defaultChildFolders.add(folder);
    }

    public void removeDefaultChildFolder(String folder) {
        defaultChildFolders.remove(folder);
    }

    public Set<String> getDefaultChildFolders() {
        return Collections.unmodifiableSet(defaultChildFolders);
    }

    public void addAllowedParentRole(String name, Set<String> folders, Set<String>allowedNames) {
        // The first registration for a name wins: calling with "db" and folders {a}, then "db" and
        // {b}, keeps {a} and silently drops the second call.
        if (!allowedParentRoles.containsKey(name)) {
            allowedParentRoles.put(name, new AllowedParentRole(name, folders, allowedNames));
        }
    }

    public Collection<AllowedParentRole> getAllowedParentRoles() {
        // The values come from a HashMap, so their iteration order is not defined.
        return Collections.unmodifiableCollection(allowedParentRoles.values());
    }
}
