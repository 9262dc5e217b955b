/*
 * Builds an H2-backed Hibernate session factory, registers the inventory factory and drives
 * InventoryService through separate transactions. It adds, reads and removes resource and desired
 * entries, then shows that updater removals and repeated updater writes mark old rows as deleted
 * rather than erasing them. Lookups through the factory with a true flag also return those deleted
 * rows, while the service's lookups return only live ones. Each phase commits before the next
 * reads, so reads see committed data.
 */
package com.torrotix.air.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.HibernateInventoryConfiguration;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class InventoryServiceTest {

    @Test
    @SuppressWarnings("deprecation")
    void addsGetsAndRemovesEntriesAndRunsUpdaters() {
        Configuration config = new Configuration();
        new HibernateInventoryConfiguration().init(config);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for the life of
        // the JVM, and hbm2ddl create builds the schema at startup.
        config.setProperty("hibernate.connection.url", "jdbc:h2:mem:inventory;DB_CLOSE_DELAY=-1");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        config.setProperty("hibernate.cache.use_second_level_cache", "true");
        config.setProperty("hibernate.cache.region.factory_class", "net.sf.ehcache.hibernate.SingletonEhCacheRegionFactory");
        TxManager tx = new TxManager(config.buildSessionFactory());
        InventoryFactoryHibernate factory = new InventoryFactoryHibernate(tx);
        // The factory goes into the global registry before the service instance is fetched.
        ServiceRegistry.getInstance().register(InventoryFactory.class, factory);
        InventoryService inventory = InventoryService.getInstance();
        UUID res = UUID.randomUUID(), res2 = UUID.randomUUID(), comp = UUID.randomUUID(), env = UUID.randomUUID();
        UUID v1 = UUID.randomUUID(), v2 = UUID.randomUUID(), req = UUID.randomUUID();

        tx.begin();
        // The service's string-based calls and the updater's UUID-based calls write the same kind
        // of resource entry.
        inventory.addResourceEntry(res.toString(), comp.toString(), v1.toString(), "Active", req.toString());
        inventory.addDesiredEntry(env.toString(), null, comp.toString(), v1.toString(), "Active", req.toString());
        inventory.getResourceInventoryUpdater().addEntry(res2, comp, v2, "Active", req);
        tx.commit();
        tx.end();

        tx.begin();
        assertEquals(v1.toString(), inventory.getResourceEntriesForResource(res.toString()).get(0).getVersionId());
        assertEquals(v2, inventory.getResourceEntriesForResource(res2.toString()).get(0).getVersionUuid());
        // res2 has one entry for comp and v1 has one entry, the one on res, so the sizes add up to
        // 2.
        assertEquals(2, inventory.getResourceEntriesForResourceAndComponent(res2.toString(), comp.toString()).size()
                + inventory.getResourceEntriesForVersion(v1.toString()).size());
        assertNotNull(inventory.getDesiredEntry(env.toString(), null, v1.toString(), "Active"));
        inventory.getResourceInventoryUpdater().removeEntriesForResource(res2);
        inventory.removeResourceEntry(res.toString(), v1.toString(), "Active");
        inventory.removeDesiredEntriesForComponent(comp.toString());
        tx.commit();
        tx.end();

        tx.begin();
        assertTrue(inventory.getResourceEntriesForResource(res.toString()).isEmpty());
        assertTrue(inventory.getDesiredEntriesForEnvironment(env.toString()).isEmpty());
        // the updater ghosts what it removes
        assertTrue(inventory.getAllActiveResourceInventory().isEmpty());
        // Passing true includes deleted rows, which is how the ghosted res2 entry is still found.
        List<ResourceInventoryEntry> ghosted = factory.getResourceEntriesForResource(res2.toString(), true);
        assertTrue(ghosted.get(0).isDeleted());
        // This phase only reads, so it ends without a commit.
        tx.end();

        // a second update through an updater ghosts the old entry and keeps the new one live
        tx.begin();
        // Each addUniqueEntry runs in its own committed transaction, so the second one sees the v1
        // entry it replaces.
        inventory.getResourceInventoryUpdater().addUniqueEntry(res, comp, v1, "Active", req);
        inventory.getEnvironmentPropertyInventoryUpdater().addEntry(env, comp, 1, req);
        tx.commit();
        tx.end();
        tx.begin();
        inventory.getResourceInventoryUpdater().addUniqueEntry(res, comp, v2, "Active", req);
        inventory.getEnvironmentPropertyInventoryUpdater().addEntry(env, comp, 2, req);
        tx.commit();
        tx.end();

        tx.begin();
        List<ResourceInventoryEntry> live = inventory.getResourceEntriesForResource(res.toString());
        assertEquals(1, live.size());
        assertEquals(v2, live.get(0).getVersionUuid());
        // The v1 entry is still reachable with the true flag, but only as deleted.
        assertTrue(factory.getResourceEntry(res.toString(), v1.toString(), "Active", true).isDeleted());
        List<EnvironmentPropertyInventoryEntry> props = inventory.getEnvironmentPropEntries(env.toString());
        assertEquals(1, props.size());
        assertEquals(2, props.get(0).getPropVersion());
        // The factory with the true flag sees both property versions, the ghosted 1 and the live
        // 2, while the service returned only version 2.
        assertEquals(2, factory.getEnvironmentPropertyEntries(env.toString(), true).size());
        tx.end();

        // the deprecated delete-then-create call replaces the entry in a later transaction
        String env2 = UUID.randomUUID().toString();
        // Versions 1 and 2 are written in separate committed transactions.
        for (int version = 1; version <= 2; version++) {
            tx.begin();
            inventory.addEnvironmentPropertyEntry(env2, comp.toString(), version, req.toString());
            tx.commit();
            tx.end();
        }
        tx.begin();
        props = inventory.getEnvironmentPropEntries(env2);
        assertEquals(1, props.size());
        assertEquals(2, props.get(0).getPropVersion());
        tx.end();
    }
}
