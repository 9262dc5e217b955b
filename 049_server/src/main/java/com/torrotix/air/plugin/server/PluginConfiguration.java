/*
 * Holds process-wide plugin settings in one instance created when the class loads: the Hibernate
 * helper, the plugin archive directory, the dashboard content directory and a flag for ignoring
 * API changes. A static method registers the plugin entity classes with a Hibernate configuration.
 * The file helpers join plugin id and version with an underscore under the configured directories,
 * so the directory setters must run before those helpers give useful paths.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.persistence.hibernate.HibernateUtil2;

import java.io.File;

import org.hibernate.cfg.Configuration;

public class PluginConfiguration {

    private static PluginConfiguration instance = new PluginConfiguration();

    public static PluginConfiguration getInstance() {
        return instance;
    }

    public static void configurePersistentClasses(Configuration hibernateConfig) {
        // Plugin and each subclass are listed, so Hibernate can map every discriminator value in
        // pl_plugin to a class.
        hibernateConfig.addAnnotatedClass(AutomationPlugin.class);
        hibernateConfig.addAnnotatedClass(DashboardPlugin.class);
        hibernateConfig.addAnnotatedClass(Plugin.class);
        hibernateConfig.addAnnotatedClass(PluginCommand.class);
        hibernateConfig.addAnnotatedClass(SourcePlugin.class);
    }

    private HibernateUtil2 hibernateUtil;
    private File pluginDir;
    private File dashboardPluginContentDir;
    private boolean ignoreAPIChanges = false;

    private PluginConfiguration() {}

    public HibernateUtil2 getHibernateUtil() {
        return hibernateUtil;
    }

    public void setHibernateUtil(HibernateUtil2 hibernateUtil) {
        this.hibernateUtil = hibernateUtil;
    }

    public File getPluginDir() {
        return pluginDir;
    }

    public void setPluginDir(File pluginDir) {
        this.pluginDir = pluginDir;
    }

    public File getDashboardPluginContentDir() {
        return dashboardPluginContentDir;
    }

    public File getDashboardPluginContentDir(String pluginId, long pluginVersion) {
        String pluginFileName = pluginId + "_" + pluginVersion;
        // For id "sample" and version 3 this gives a folder "sample_3" with no extension; if the
        // content directory is unset, File treats the name as a relative path.
        return new File(getDashboardPluginContentDir(), pluginFileName);
    }

    public void setDashboardPluginContentDir(File dashboardPluginContentDir) {
        this.dashboardPluginContentDir = dashboardPluginContentDir;
    }

    public File getPluginFile(String pluginId, long pluginVersion) {
        String pluginFileName = pluginId + "_" + pluginVersion + ".zip";
        // For id "sample" and version 3 this gives "sample_3.zip" in the plugin directory.
        return new File(getPluginDir(), pluginFileName);
    }

    public File getPluginHashFile(String pluginId, long pluginVersion) {
        // Same base name as the archive with ".hash", so for id "sample" and version 3 it is
        // "sample_3.hash" beside "sample_3.zip".
        String pluginFileName = pluginId + "_" + pluginVersion + ".hash";
        return new File(getPluginDir(), pluginFileName);
    }

    public boolean isIgnoreAPIChanges() {
        return ignoreAPIChanges;
    }

    public void setIgnoreAPIChanges(boolean ignoreAPIChanges) {
        this.ignoreAPIChanges = ignoreAPIChanges;
    }
}
