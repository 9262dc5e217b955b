/*
 * Loads plugin zips through the server's PluginLoader into an in-memory H2 database and reads them
 * back through PluginFactory. setUp builds one Hibernate session factory and a plugin directory
 * for the whole class. load writes a zip once per name, copies it to a staging file and loads that
 * copy inside a transaction. inTx binds each unit of work to the thread's current session,
 * committing on success and rolling back otherwise. It also parses descriptors directly with
 * UBuildXmlParser, without the database.
 */
package com.torrotix.air.plugin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginExtension;
import com.torrotix.air.plugin.server.ext.ubuild.PluginPropertyGroup;
import com.torrotix.air.plugin.server.xml.ubuild.UBuildXmlParser;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.hibernate.HibernateUtil2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's plugin loader (ubuild flavour) storing plugins with Hibernate on H2. */
class PluginLoaderTest {
    /**
     * Plugin type Automation makes the loader produce an AutomationPlugin. The Build step has a
     * required target with default all and a secureBox port. The Auto group has a host with
     * default h and a checkBox ssl. The tests replace the version, id and property fragments in
     * this text, so they must stay verbatim.
     */
    static final String PLUGIN_XML = "<plugin xmlns='http://www.torrotix.com/PluginXMLSchema_v1'>"
            + "<header><identifier id='com.example.ub' name='UB' version='1'/><description>d</description>"
            + "<tag>t</tag><plugin-type>Automation</plugin-type></header>"
            + "<step-type name='Build'><properties><property name='target' required='true'>"
            + "<property-ui type='textBox' default-value='all'/></property>"
            + "<property name='port'><property-ui type='secureBox'/></property></properties>"
            + "<post-processing>done()</post-processing><command program='sh'/></step-type>"
            + "<property-group name='Auto' type='Automation'><property name='host'>"
            + "<property-ui type='textBox' default-value='h'/></property>"
            + "<property name='ssl'><property-ui type='checkBox'/></property></property-group></plugin>";
    /**
     * A single migration to version 1 with no changes. The upgrade test appends a migration to
     * version 2.
     */
    static final String UPGRADE_XML = "<plugin-upgrade xmlns='http://www.torrotix.com/UpgradeXMLSchema_v1'>"
            + "<migrate to-version='1'/></plugin-upgrade>";

    /**
     * Static so one directory serves all tests, since setUp sets the plugin dir only once.
     */
    @TempDir
    static Path dir;
    static HibernateUtil2 util = new HibernateUtil2();

    @BeforeAll
    static void setUp() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between sessions, and
        // NON_KEYWORDS=VALUE lets VALUE be used as a column name. The thread session context makes
        // getCurrentSession return the thread's bound session, which inTx relies on. The
        // persistent classes must be added before buildSessionFactory. The session lookup and
        // factories are wired after it.
        Configuration cfg = new Configuration();
        cfg.setProperty("hibernate.connection.url", "jdbc:h2:mem:plugins;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "create");
        cfg.setProperty("hibernate.current_session_context_class", "thread");
        cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
        PropertyConfiguration.configurePersistentClasses(cfg);
        cfg.addAnnotatedClass(HttpPropInfo.class).addAnnotatedClass(ScriptedPropInfo.class);
        PluginConfiguration.configurePersistentClasses(cfg);
        util.init(cfg.buildSessionFactory());
        PropertyConfiguration.getInstance().setSessionLookup(util::getCurrentSession);
        PropertyConfiguration.configureStandardFactories();
        PluginConfiguration.getInstance().setHibernateUtil(util);
        PluginConfiguration.getInstance().setPluginDir(dir.resolve("plugins").toFile());
    }

    /**
     * If work.call or commit throws, the transaction is still active, and the finally block rolls
     * it back before the exception propagates.
     */
    static <T> T inTx(Callable<T> work) throws Exception {
        Transaction tx = util.getCurrentSession().beginTransaction();
        try {
            T result = work.call();
            tx.commit();
            return result;
        }
        finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
    }

    /** Writes a zip of name/text pairs and loads a staged copy of it (the loader deletes what it loads). */
    static Plugin load(String name, String... entries) throws Exception {
        // An existing zip is not rewritten, so load(name) with no entries reloads the earlier
        // archive.
        File zip = dir.resolve(name).toFile();
        if (!zip.exists()) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (int i = 0; i < entries.length; i += 2) {
                    out.putNextEntry(new ZipEntry(entries[i]));
                    out.write(entries[i + 1].getBytes());
                }
            }
        }
        // The loader deletes the file it loads, so each load works on a fresh copy and the source
        // zip survives for reloading.
        File staged = Files.copy(zip.toPath(), dir.resolve("staged.zip"), StandardCopyOption.REPLACE_EXISTING).toFile();
        return inTx(() -> new PluginLoader(PluginConfiguration.getInstance()).loadPlugin(staged));
    }

    @Test
    void loadsAnUnsignedPluginOnceThenUpgradesIt() throws Exception {
        // The release version 1.2 comes from info.xml's release-version element, not from the
        // descriptor.
        UUID id = load("a.zip", "plugin.xml", PLUGIN_XML, "upgrade.xml", UPGRADE_XML,
                "info.xml", "<plugin-info><release-version>1.2</release-version></plugin-info>").getId();
        inTx(() -> {
            Plugin plugin = PluginFactory.getInstance().getPlugin("com.example.ub", 1L);
            assertEquals(id, plugin.getId());
            assertTrue(plugin instanceof AutomationPlugin);
            assertEquals("UB 1.2", plugin.getName() + " " + plugin.getReleaseVersion());
            PropDef target = plugin.getCommandByName("Build").getPropSheetDef().getPropDef("target");
            assertEquals("all", target.getDefaultValue());
            assertTrue(target.isRequired());
            assertEquals("h", ((AutomationPlugin) plugin).getAutomationPropSheetDef().getPropDef("host").getDefaultValue());
            // properties without a default value keep their non-text types
            assertEquals(PropDef.PropDefType.SECURE, plugin.getCommandByName("Build").getPropSheetDef().getPropDef("port").getType());
            assertEquals(PropDef.PropDefType.CHECKBOX, ((AutomationPlugin) plugin).getAutomationPropSheetDef().getPropDef("ssl").getType());
            return null;
        });
        // Deleting the stored copy lets the next assertion show whether reloading copies the file
        // again.
        File stored = PluginConfiguration.getInstance().getPluginFile("com.example.ub", 1L);
        assertTrue(stored.delete());
        // the same zip again is NO_CHANGE: the stored plugin is returned and nothing is copied
        assertEquals(id, load("a.zip").getId());
        assertFalse(stored.exists());
        // version 2 renames a property: the plugin is upgraded in place by the upgrade.xml migrations
        load("a2.zip", "plugin.xml", PLUGIN_XML.replace("version='1'", "version='2'").replace("'target'", "'goal'"),
                "upgrade.xml", UPGRADE_XML.replace("</plugin-upgrade>", "<migrate to-version='2'><migrate-command name='Build'>"
                + "<migrate-properties><migrate-property name='goal' old='target' default='x'/></migrate-properties>"
                + "</migrate-command></migrate></plugin-upgrade>"));
        inTx(() -> {
            Plugin plugin = PluginFactory.getInstance().getLatestPluginVersion("com.example.ub");
            // The upgrade keeps the plugin's UUID and only raises the version to 2.
            assertEquals(id + " 2", plugin.getId() + " " + plugin.getPluginVersion());
            PropSheetDef def = plugin.getCommandByName("Build").getPropSheetDef();
            assertNull(def.getPropDef("target"));
            assertTrue(def.getPropDef("goal").isRequired());
            return null;
        });
    }

    @Test
    void readsNestedDescriptionsAndAGroupValidation() throws Exception {
        // The descriptor gains a description nested in target's property-ui, and a description and
        // js validation inside the Automation group.
        var plugin = new UBuildXmlParser().parse(new ByteArrayInputStream(PLUGIN_XML
                .replace("default-value='all'/>", "default-value='all'><description>goal</description></property-ui>")
                .replace("type='Automation'>", "type='Automation'><description>auto</description>"
                        + "<validation language='js'>ok()</validation>").getBytes()));
        PluginPropertyGroup group = ((PluginExtension) plugin.getExtension()).getPropertyGroups().get(0);
        assertEquals("auto ok()", group.getDescription() + " " + group.getValidationScript().getScriptContent());
        assertEquals("goal", ((PluginCommandPropertyUIExtension) plugin.getCommandByName("Build").getPluginProp("target")
                .getExtension()).getDescription());
    }

    @Test
    void refusesSignedPluginsAndApiChangesWithoutANewVersion() throws Exception {
        String xml = PLUGIN_XML.replace("com.example.ub", "com.example.sig");
        // The archive contains a plugin.sig entry and is refused. The check below shows nothing
        // was stored under that id.
        assertThrows(Exception.class, () -> load("s.zip", "plugin.xml", xml, "upgrade.xml", UPGRADE_XML, "plugin.sig", "x"));
        assertNull(inTx(() -> PluginFactory.getInstance().getPlugin("com.example.sig", 1L)));

        String api = PLUGIN_XML.replace("com.example.ub", "com.example.api");
        load("b.zip", "plugin.xml", api, "upgrade.xml", UPGRADE_XML);
        // Same id and version as b.zip but target becomes a checkBox, so the loader rejects the
        // changed property as an API change made without a new version.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load("c.zip", "plugin.xml",
                api.replace("type='textBox' default-value='all'", "type='checkBox'"), "upgrade.xml", UPGRADE_XML));
        assertTrue(e.getMessage().contains("API change"), e.getMessage());
    }
}
