/*
 * Handles the start of a migrate-property-group element in an upgrade document. Before the base
 * handler runs, it requires the element to sit directly inside migrate and to have a non-empty
 * type attribute.
 */
package com.torrotix.air.plugin.server.xml.ubuild;

import com.torrotix.air.plugin.server.xml.ServerPluginUpgradeXMLContentHandler;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.commons.util.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UBuildUpgradeXMLContentHandler extends ServerPluginUpgradeXMLContentHandler {
    public static final String MIGRATE_PROPERTY_GROUP_ELEMENT = "migrate-property-group";

    protected PropertyGroupUpgrade curPropertyGroupUpgrade = null;
    protected boolean upgradingGroup = false;
    @Override
    protected void handleMigratePropertyGroupStart(Attributes attrs) throws SAXException {
        // Enforces the parent first, so a misplaced element fails even when its type attribute is
        // present.
        checkParentElementType("migrate", MIGRATE_PROPERTY_GROUP_ELEMENT);
        
        if (StringUtil.isEmpty(attrs.getValue("type"))) {
            throw new SAXException("The type attribute is required.");
        }
        
        // The base handler runs only after both checks pass.
        super.handleMigratePropertyGroupStart(attrs);
    }
}
