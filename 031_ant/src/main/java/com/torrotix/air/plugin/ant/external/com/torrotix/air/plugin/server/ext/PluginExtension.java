/*
 * An Extension holding a plugin type, an ordered list of property groups and a set of
 * dependencies. The collections can only be added to, and each getter returns a new copy, so
 * callers cannot change the internal state through the returned list or set. apiEquals looks only
 * at the type and ignores property groups and dependencies.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.ObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the definition of a new or existing plugin extension.
 */
public class PluginExtension
implements Extension {
    
    private final PluginType type;
    private final List<PluginPropertyGroup> propertyGroupList =
            new ArrayList<PluginPropertyGroup>();
    /**
     * Being a HashSet, adding a dependency equal to one already present, by its equals and
     * hashCode, keeps only one.
     */
    private final Set<PluginDependency> dependencies = new HashSet<PluginDependency>();

    public PluginExtension(PluginType type) {
        this.type = type;
    }

    public PluginType getType() {
        return type;
    }

    public void addPropertyGroup(PluginPropertyGroup propertyGroup) {
        this.propertyGroupList.add(propertyGroup);
    }

    public List<PluginPropertyGroup> getPropertyGroups() {
        return new ArrayList<PluginPropertyGroup>(this.propertyGroupList);
    }
    
    public void addPluginDependency(PluginDependency dep) {
        this.dependencies.add(dep);
    }
    
    public Set<PluginDependency> getPluginDependencies() {
        return new HashSet<PluginDependency>(this.dependencies);
    }

    @Override
    public boolean apiEquals(Extension extension) {
        boolean apiEquals = true;
        // Extensions of any other kind, and null, leave the result true.
        if (extension instanceof PluginExtension) {
            PluginExtension pluginExtension = (PluginExtension) extension;
            apiEquals = ObjectUtils.equals(getType(), pluginExtension.getType());
        }
        
        return apiEquals;
    }
}
