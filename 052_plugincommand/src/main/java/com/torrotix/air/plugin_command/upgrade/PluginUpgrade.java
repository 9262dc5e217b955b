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

    /**
     * The migrations that lead from fromVersion (exclusive) to toVersion (inclusive), oldest first.
     */
    public List<PluginVersionMigration> getMigrationsForVersions(Long fromVersion, Long toVersion) {
        List<PluginVersionMigration> result = new ArrayList<PluginVersionMigration>();
        for (PluginVersionMigration migration : migrations) {
            if (migration.getVersion() > fromVersion && migration.getVersion() <= toVersion) {
                result.add(migration);
            }
        }
        return result;
    }
}
