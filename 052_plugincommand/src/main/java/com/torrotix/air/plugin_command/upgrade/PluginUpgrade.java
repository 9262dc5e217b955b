package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The upgrade.xml of a plugin: its version migrations, oldest first.
 */
public class PluginUpgrade {

    private List<PluginVersionMigration> migrations = new ArrayList<PluginVersionMigration>();

    public void addPluginVersionMigration(PluginVersionMigration migration) {
        migrations.add(migration);
        Collections.sort(migrations);
    }

    public List<PluginVersionMigration> getPluginVersionMigrationList() {
        return Collections.unmodifiableList(migrations);
    }
}
