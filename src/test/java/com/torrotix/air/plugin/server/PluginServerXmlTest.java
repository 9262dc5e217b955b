/*
 * Checks the server-side plugin.xml handling in two flavours, deployment and release, plus the
 * upgrade.xml reader. For each, the text is first run through a schema validator and then parsed
 * into an AutomationPlugin or a PluginUpgrade. The tests assert the extension data each parser
 * attaches. Broken variants are made by string replacement on the constants and must throw
 * SchemaValidationException.
 */
package com.torrotix.air.plugin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandPropertyExtension;
import com.torrotix.air.plugin.server.validation.URV1PluginServerSchemaVersionDescriptor;
import com.torrotix.air.plugin.server.validation.PluginSchemaDocValidator;
import com.torrotix.air.plugin.server.xml.ServerPluginUpgradeXMLContentHandler;
import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin.server.xml.URServerPluginXmlParser;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

/** The server's plugin.xml readers and validators (deployment and release flavours) and the upgrade.xml reader. */
class PluginServerXmlTest {

    /**
     * The server namespace adds a plugin type, a dependency on com.example.base at min version 2,
     * an AUTO_DISCOVERY step type with a sub-tag, and a Repository property group restricted to
     * the parent role web.
     */
    static final String UD_PLUGIN_XML = "<plugin xmlns='http://www.torrotix.com/PluginXMLSchema_v1'"
            + " xmlns:server='http://www.torrotix.com/PluginServerXMLSchema_v1'>"
            + "<header><identifier id='com.example.ud' name='UD' version='4'/><description>d</description>"
            + "<tag>t</tag><server:plugin-type>Source</server:plugin-type><server:dependencies>"
            + "<server:dependency plugin-id='com.example.base' min-version='2'/></server:dependencies></header>"
            + "<step-type name='Import'><server:type>AUTO_DISCOVERY</server:type><server:sub-tag>x</server:sub-tag>"
            + "<properties><property name='p'><property-ui type='textBox' default-value='v'/></property></properties>"
            + "<post-processing>done()</post-processing><command program='sh'/></step-type>"
            + "<server:property-group name='Repo' type='Repository' specialType='AUTO_DISCOVERY'>"
            + "<server:allowed-parent-roles><server:allowed-parent-role><server:allowed-role-name>web</server:allowed-role-name>"
            + "</server:allowed-parent-role></server:allowed-parent-roles>"
            + "<property name='url'><property-ui type='textBox'/></property></server:property-group></plugin>";

    /**
     * The Notify step is displayed and has a section group mail. list sits in mail, depends on
     * server and takes its values from a groovy script. server is an httpSelectBox whose
     * http-prop-info gives the URL and the JSON label and value paths.
     */
    static final String UR_PLUGIN_XML = "<plugin xmlns='http://www.torrotix.com/PluginXMLSchema_v1'>"
            + "<header><identifier id='com.example.ur' name='UR' version='2'/><description>d</description><tag>t</tag>"
            + "<plugin-type>Task</plugin-type></header><step-type name='Notify' displayed='true'><properties>"
            + "<property-group name='mail' title='Mail' description='Mail settings' type='section'/>"
            + "<property name='list' parent='mail' depends='server'><property-ui type='selectBox'/>"
            + "<scripted-prop-info source='lists.groovy' dataSourceType='groovy'/></property>"
            + "<property name='server'><property-ui type='httpSelectBox'/><http-prop-info url='/servers'"
            + " dataFormat='JSON' labelPath='name' valuePath='id'/></property></properties>"
            + "<post-processing>done()</post-processing><command program='sh'/></step-type></plugin>";

    /**
     * The migrations are written to version 5 first and then to 3. The reader's list puts 3 at
     * index 0 and 5 at index 1, as the assertions below show.
     */
    static final String UPGRADE_XML = "<plugin-upgrade xmlns='http://www.torrotix.com/UpgradeXMLSchema_v1'>"
            + "<migrate to-version='5'><migrate-command name='Import' old='Import Old'><migrate-properties>"
            + "<migrate-property name='p' old='q' default='v'/></migrate-properties><remove-properties>"
            + "<remove-property name='gone'/></remove-properties></migrate-command>"
            + "<remove-command name='Legacy'/><migrate-id old='com.example.old' new='com.example.ud'/></migrate>"
            + "<migrate to-version='3'/></plugin-upgrade>";

    @Test
    void readsAndValidatesADeploymentPlugin() throws Exception {
        // The return value of validateAndTransform is not used; the parser reads the original text
        // again.
        new PluginSchemaDocValidator().validateAndTransform(in(UD_PLUGIN_XML));
        AutomationPlugin plugin = new UDServerPluginXmlParser().parse(in(UD_PLUGIN_XML));

        PluginExtension ext = (PluginExtension) plugin.getExtension();
        assertEquals(PluginType.Source, ext.getType());
        // The dependency is compared as a singleton set of id and minimum version.
        assertEquals(Collections.singleton(new PluginDependency("com.example.base", 2)), ext.getPluginDependencies());
        UDPluginPropertyGroup group = (UDPluginPropertyGroup) ext.getPropertyGroups().get(0);
        assertEquals("url", group.getProperties().get(0).getName());
        assertEquals("web", group.getAllowedParentRoles().iterator().next().getName());
        Command step = plugin.getCommandByName("Import");
        assertEquals(PluginCommandType.AUTO_DISCOVERY, ((UDCommandExtension) step.getExtension()).getType());
        assertEquals("x", ((UDCommandExtension) step.getExtension()).getSubTag());
        assertEquals("v", ((PluginCommandPropertyUIExtension) step.getPluginProp("p").getExtension()).getDefaultValue());

        // Three rejected variants: a property without property-ui, a step without post-processing,
        // and a non-numeric min-version.
        for (String bad : Arrays.asList(UD_PLUGIN_XML.replace("<property-ui type='textBox' default-value='v'/>", ""),
                UD_PLUGIN_XML.replace("<post-processing>done()</post-processing>", ""),
                UD_PLUGIN_XML.replace("min-version='2'", "min-version='two'"))) {
            assertThrows(SchemaValidationException.class, () -> new PluginSchemaDocValidator().validateAndTransform(in(bad)));
        }
    }

    @Test
    void readsAndValidatesAReleasePlugin() throws Exception {
        // The chain holds only the release-flavour V1 descriptor.
        SchemaDocValidator validator = new SchemaDocValidator(
                new SchemaVersionDescriptorChain().append(new URV1PluginServerSchemaVersionDescriptor()));
        validator.validateAndTransform(in(UR_PLUGIN_XML));
        AutomationPlugin plugin = new URServerPluginXmlParser().parse(in(UR_PLUGIN_XML));

        assertEquals(PluginType.Task, ((PluginExtension) plugin.getExtension()).getType());
        Command step = plugin.getCommandByName("Notify");
        assertTrue(((URCommandExtension) step.getExtension()).isDisplayed());
        // A variant with a type element after the properties still parses, and its Notify step
        // reports one group property.
        assertEquals(1, ((URCommandExtension) new URServerPluginXmlParser().parse(in(UR_PLUGIN_XML.replace("</properties>",
                "</properties><type>AUTO_DISCOVERY</type>"))).getCommandByName("Notify").getExtension()).getGroupProperties().size());
        URPluginCommandPropertyExtension list = (URPluginCommandPropertyExtension) step.getPluginProp("list").getExtension();
        // depends='server' is read as the prerequisites, and parent='mail' as the parent.
        assertEquals(Arrays.asList("mail", "server", "lists.groovy"),
                Arrays.asList(list.getParent(), list.getPrerequisites(), list.getScriptedPropInfo().getSource()));
        URPluginCommandPropertyExtension server = (URPluginCommandPropertyExtension) step.getPluginProp("server").getExtension();
        assertEquals("/servers", server.getHttpPropInfo().getUrl());
        // The added password attribute goes on the scripted-prop-info element. server's
        // http-prop-info, which has none, still reports a null password.
        plugin = new URServerPluginXmlParser().parse(in(UR_PLUGIN_XML.replace("dataSourceType='groovy'", "dataSourceType='groovy' password='s'")));
        assertNull(((URPluginCommandPropertyExtension) plugin.getCommandByName("Notify").getPluginProp("server").getExtension())
                .getHttpPropInfo().getPassword());

        // Without displayed='true' the release validator rejects the step, and its message names
        // displayed=true.
        SchemaValidationException e = assertThrows(SchemaValidationException.class,
                () -> validator.validateAndTransform(in(UR_PLUGIN_XML.replace(" displayed='true'", ""))));
        assertTrue(e.getMessage().contains("displayed=true"));
        // An http-prop-info without dataFormat is also rejected.
        assertThrows(SchemaValidationException.class,
                () -> validator.validateAndTransform(in(UR_PLUGIN_XML.replace(" dataFormat='JSON'", ""))));
    }

    @Test
    void readsAnUpgradeXmlAfterValidatingIt() throws Exception {
        new PluginUpgradeValidator().validateAndTransform(in(UPGRADE_XML));
        ServerPluginUpgradeXMLContentHandler handler = new ServerPluginUpgradeXMLContentHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handler is only given namespace-aware events when the factory is set this way.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(in(UPGRADE_XML), handler);

        PluginUpgrade upgrade = handler.getPluginUpgrade();
        assertEquals(3L, upgrade.getPluginVersionMigrationList().get(0).getVersion());
        PluginVersionMigration migration = upgrade.getPluginVersionMigrationList().get(1);
        CommandUpgrade command = migration.getCommandUpgradeList().get(0);
        assertEquals("Import Old", command.getOldName());
        assertEquals("q", command.getPropertyUpgradeList().get(0).getOldName());
        assertEquals("v", command.getPropertyUpgradeList().get(0).getDefaultValue());
        assertEquals(Arrays.asList("gone"), command.getRemovedPropertiesList());
        assertEquals(Arrays.asList("Legacy"), migration.getRemovedCommandsList());
        assertEquals("com.example.old", migration.getIdUpgrade().getOldPluginId());

        // A migrate element without to-version fails validation, and the message names the
        // attribute.
        SchemaValidationException e = assertThrows(SchemaValidationException.class,
                () -> new PluginUpgradeValidator().validateAndTransform(in(UPGRADE_XML.replace(" to-version='3'", ""))));
        assertTrue(e.getMessage().contains("to-version"));
    }

    /**
     * Encodes with the platform default charset; every XML constant here is plain ASCII.
     */
    private static ByteArrayInputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes());
    }
}
