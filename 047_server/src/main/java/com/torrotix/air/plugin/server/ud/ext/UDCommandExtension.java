package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.CommandExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.ValidationScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UDCommandExtension extends CommandExtension {
    protected List<String> roleNames = new ArrayList<String>();
    protected String subTag = null;
    
    /**
     * @param type PluginCommandType for this command extension.
     * @param validationScript ValidationScript for this command extension.
     */
    public UDCommandExtension(PluginCommandType type, ValidationScript validationScript) {
        super(type, validationScript);
    }
    
    /**
     * Returns the first roleName if there are any. Null otherwise.
     * @return the first role name, or null if there is none
     * @deprecated Use getRoleNames() instead.
     */
    @Deprecated
    public String getRoleName() {
        // The first role name is the earliest one added that has not been removed.
        String result = null;
        if (!roleNames.isEmpty()) {
            result = roleNames.get(0);
        }
        return result;
    }
    
    public List<String> getRoleNames() {
        // Live read-only view, so later addRoleName or removeRoleName calls show through it.
        return Collections.unmodifiableList(roleNames);
    }
    
    /**
     * Adds a role name to the list if it is not already present.
     * @param roleName RoleName to add.
     */
    public void addRoleName(String roleName) {
        // The contains check keeps the list free of duplicates. Because of that, the single remove
        // in removeRoleName takes a name out completely.
        if (!roleNames.contains(roleName)) {
            roleNames.add(roleName);
        }
    }
    
    /**
     * Removes a role name from the list.
     * If not found, do nothing.
     * @param roleName Role name to remove.
     */
    public void removeRoleName(String roleName) {
        roleNames.remove(roleName);
    }

    /**
     * @return the subTag
     */
    public String getSubTag() {
        return subTag;
    }

    /**
     * @param subTag the subTag to set
     */
    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }
}
