/*
 * Property group kinds; SourcePlugin keys its prop sheets by the Repository and Source names.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

public enum PropertyGroupType {
    Automation,
    Dashboard,
    Project,
    Repository,
    Source,
}
