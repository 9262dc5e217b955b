/*
 * Extends a command extension with a list of role names and a sub tag, which start empty and null.
 * Roles keep insertion order without duplicates.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext.CommandExtension;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext.ValidationScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UDCommandExtension extends CommandExtension {

    protected List<String> roleNames;
    protected String subTag;

    public UDCommandExtension(PluginCommandType pluginCommandType, ValidationScript validationScript) {
        super(pluginCommandType, validationScript);

        this.roleNames = new ArrayList<String>();
        this.subTag = null;
    }

    @Deprecated
    public String getRoleName() {
        String result = null;

        // Returns the first role added, or null when none exist; after adding "a" then "b" this
        // gives "a".
        if (!roleNames.isEmpty()) {
            result = roleNames.get(0);
        }

        return result;
    }

    /**
     * The read-only view is backed by the live list, so later add and remove calls show through
     * it.
     */
    public List<String> getRoleNames() {
        return Collections.unmodifiableList(roleNames);
    }

    public void addRoleName(String roleName) {
        // The contains check keeps names unique, so adding "a" twice leaves one entry at its first
        // position.
        if (!roleNames.contains(roleName)) {
            roleNames.add(roleName);
        }
    }

    public void removeRoleName(String roleName) {
        // Because names are unique, one removal clears the name fully; an absent name leaves the
        // list unchanged.
        roleNames.remove(roleName);
    }

    public String getSubTag() {
        return subTag;
    }

    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }

}
