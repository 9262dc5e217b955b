package com.torrotix.air.plugin.server.ext;

/**
 * Represents all the types of property groups that can be added to a 
 * plugin.
 *
 */
public enum PropertyGroupType {
    Automation,
    Project,
    Repository,
    Source,
    ResourceRole,
    Component,
    Import,
    UIDefinition;
}
