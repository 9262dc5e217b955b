/*
 * Holds a plugin type plus property groups kept in the order they are added, and compares
 * extensions by plugin type only.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class PluginExtension implements Extension {
    private final PluginType type;
    
    private final List<PluginPropertyGroup> propertyGroupList = new ArrayList<PluginPropertyGroup>();
    
    public PluginExtension(PluginType type) {
        this.type = type;
    }
    
    public PluginType getType() {
        return type;
    }
    
    public void addPropertyGroup(PluginPropertyGroup propertyGroup) {
        propertyGroupList.add(propertyGroup);
    }
    
    public List<PluginPropertyGroup> getPropertyGroups() {
        // Returns a new list, so callers cannot add or remove groups from this extension; the
        // group objects themselves are shared.
        return new ArrayList<PluginPropertyGroup>(propertyGroupList);
    }
    
    public boolean apiEquals(Extension extension) {
        // Any argument that is not a PluginExtension, null included, yields true; property groups
        // take no part in the comparison.
        boolean apiEquals = true;
        
        if (extension instanceof PluginExtension) {
            PluginExtension pluginExtension = (PluginExtension)extension;
            
            apiEquals = ObjectUtils.equals(getType(), pluginExtension.getType());
        }
        
        return apiEquals;
    }
}
