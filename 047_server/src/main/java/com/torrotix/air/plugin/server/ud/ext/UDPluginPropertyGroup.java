package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UDPluginPropertyGroup extends PluginPropertyGroup {
    private UDPluginPropertyGroupSpecialType specialType;
    private String defaultNameProperty;
    /**
     * Keyed by role name. Only the first AllowedParentRole added under a name is kept.
     */
    private Map<String, AllowedParentRole> allowedParentRoles = new HashMap<>();
    /**
     * Being a set, adding the same folder name twice stores it once.
     */
    private Set<String> defaultChildFolders = new HashSet<>();

    /**
     * specialType stays null unless it is set later.
     */
    public UDPluginPropertyGroup(PropertyGroupType type) {
        super(type);
    }

    public UDPluginPropertyGroup(PropertyGroupType type, UDPluginPropertyGroupSpecialType specialType) {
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
     * Add a default child folder to this Resource Role.
     *
     * @param folder the name of a folder.
     */
    public void addDefaultChildFolder(String folder) {
        defaultChildFolders.add(folder);
    }

    /**
     * Remove a default child folder from this Resource Role.
     *
     * @param folder the name of the folder.
     */
    public void removeDefaultChildFolder(String folder) {
        defaultChildFolders.remove(folder);
    }

    /**
     * Returns an unmodifiable set of the default child folder names.
     *
     * @return Unmodifiable Set of default child folder names.
     */
    public Set<String> getDefaultChildFolders() {
        return Collections.unmodifiableSet(defaultChildFolders);
    }

    /**
     * Add a role to parental folder hierarchy for this plugin, unless one with the same name exists.
     *
     * @param name   resource role name of the parent folder
     *   example: root, component, applications, components, blueprints,
     * @param folders names of folders that the child is in
     *   example: APPS
     * @param allowedNames names of folder that are allowed for this ResourceRole
     *   example APPS
     */
    public void addAllowedParentRole(String name, Set<String> folders, Set<String> allowedNames) {
        // A repeat name is silently ignored, not replaced or merged. There is no remover, so a
        // role's folders can't be changed after they are added.
        if (!allowedParentRoles.containsKey(name)) {
            this.allowedParentRoles.put(name, new AllowedParentRole(name, folders, allowedNames));
        }
    }

    /**
     * Method to get the parent folder information for this plugin.
     *
     * @return Unmodifiable collection of AllowedParentRole objects.
     */
    public Collection<AllowedParentRole> getAllowedParentRoles() {
        // Live read-only view of the map values. HashMap order means roles do not come back in the
        // order they were added.
        return Collections.unmodifiableCollection(allowedParentRoles.values());
    }
}
