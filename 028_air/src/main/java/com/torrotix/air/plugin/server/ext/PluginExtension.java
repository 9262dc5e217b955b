package com.torrotix.air.plugin.server.ext;

import org.apache.commons.lang.ObjectUtils;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data object for a plugin extension.
 *
 */
public class PluginExtension implements Extension {
    
    /** Extension type */
    private final PluginType type;
    
    /** Plugin property groups */
    private final List<PluginPropertyGroup> propertyGroupList;
    
    /** Plugin dependencies */
    private final Set<PluginDependency> dependencies;
    
    /**
     * Constructor.
     * 
     * @param type the extension type
     */
    public PluginExtension(PluginType type) {
        // Property groups keep insertion order and may repeat. Dependencies collapse duplicates by
        // their own equality.
        this.propertyGroupList = new ArrayList<PluginPropertyGroup>();
        this.dependencies = new HashSet<PluginDependency>();
        this.type = type;
    }
    
    /**
     * @return the type
     */
    public PluginType getType() {
        return this.type;
    }

    /**
     * @param group the property group to add
     */
    public void addPropertyGroup(PluginPropertyGroup group) {
        this.propertyGroupList.add(group);
    }

    /**
     * @return the property groups
     */
    public List<PluginPropertyGroup> getPropertyGroups() {
        // Returns a copy, so changes to the returned list do not reach this extension. The group
        // objects themselves are shared.
        return new ArrayList<PluginPropertyGroup>(propertyGroupList);
    }

    /**
     * @param dep the dependency to add
     */
    public void addPluginDependency(PluginDependency dep) {
        dependencies.add(dep);
    }

    public Set<PluginDependency> getPluginDependencies() {
        // Returns a copy; add dependencies through addPluginDependency.
        return new HashSet<PluginDependency>(this.dependencies);
    }

    /**
     * @see com.torrotix.air.plugin_command.Extension#apiEquals(com.torrotix.air.plugin_command.Extension)
     */
    @Override
    public boolean apiEquals(Extension extension) {
        // True for null or any non-PluginExtension. Otherwise only the types are compared, so
        // property groups and dependencies never affect API equality.
        boolean apiEquals = true;
        if (extension instanceof PluginExtension) {
            PluginExtension pluginExtension = (PluginExtension) extension;
            
            // check required values that a change would break comparability
            apiEquals = ObjectUtils.equals(this.getType(),
                    pluginExtension.getType());
        }
        
        return apiEquals;
    }
}
