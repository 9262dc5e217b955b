/*
 * Runs an online upgrader against an in-memory H2 database through Hibernate. Three records start
 * at format 0, and a test subclass raises them to format 1 in batches of two, each batch in its
 * own TxManager transaction. The test starts the upgrader, polls until at most one record is left,
 * and stops it. It then checks the remaining count and that no transaction is left open.
 */
package com.torrotix.air.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class OnlineUpgraderTest {

    /**
     * Entity with public fields; records are saved with only id set, so format keeps the int
     * default 0 that marks them as still to upgrade.
     */
    @Entity
    public static class Rec {
        @Id
        public int id;
        public int format;
    }

    /** Raises the format of up to batchSize records a pass. */
    static class Upgrader extends AbstractOnlineUpgrader {
        final TxManager tx;

        Upgrader(TxManager tx) {
            super("upgrader", true);
            this.tx = tx;
        }

        @Override
        protected Integer getBatchSize() {
            return 2;
        }

        /**
         * Counts format-0 records in its own short transaction; end runs in finally so the
         * transaction is ended even if the query throws.
         */
        public long getRecordsLeftToUpgrade() {
            tx.begin();
            try {
                return (Long) tx.getSession().createQuery("select count(*) from OnlineUpgraderTest$Rec where format = 0").uniqueResult();
            }
            finally {
                tx.end();
            }
        }

        /**
         * Loads the lowest batchSize ids still at format 0 and changes them in memory; commit
         * writes the changes back through Hibernate's dirty checking. With ids 0, 1, 2 and a batch
         * of 2, one call raises 0 and 1 and leaves 2.
         */
        public void upgradeRecords(int batchSize) {
            tx.begin();
            try {
                List<?> recs = tx.getSession().createQuery("from OnlineUpgraderTest$Rec where format = 0 order by id")
                        .setMaxResults(batchSize).list();
                for (Object r : recs) {
                    ((Rec) r).format = 1;
                }
                tx.commit();
            }
            finally {
                tx.end();
            }
        }
    }

    @Test
    void upgraderRunsBatchesOverHibernate() throws Exception {
        Properties props = new Properties();
        props.setProperty("hibernate.connection.url", "jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1");
        props.setProperty("hibernate.connection.username", "sa");
        // The password is given encrypted, yet the database below accepts only pw, so the
        // upgrader's configuration must hand Hibernate the decrypted value for the connection to
        // succeed.
        props.setProperty("hibernate.connection.password", CryptStringUtil.encrypt("pw"));
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        props.setProperty("hibernate.hbm2ddl.auto", "create");
        // the first connection creates the database with this password
        new org.h2.Driver().connect("jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1;USER=sa;PASSWORD=pw", new Properties()).close();
        Configuration config = new Configuration().addAnnotatedClass(Rec.class);
        AbstractOnlineUpgrader.configureProperties(config, props);
        // One TxManager over the built session factory, shared by the test's inserts and the
        // upgrader.
        TxManager tx = new TxManager(AbstractOnlineUpgrader.initialize(config).getSessionFactory());
        tx.begin();
        for (int i = 0; i < 3; i++) {
            Rec r = new Rec();
            r.id = i;
            tx.getSession().save(r);
        }
        tx.commit();
        tx.end();

        Upgrader upgrader = new Upgrader(tx);
        upgrader.start();
        // Waits at most 100 × 50 ms = 5 s; with a batch size of 2 the count drops from 3 to 1
        // after one pass.
        for (int i = 0; i < 100 && upgrader.getRecordsLeftToUpgrade() > 1; i++) {
            Thread.sleep(50);
        }
        upgrader.stop();
        upgrader.awaitShutdown(5000);
        assertEquals(1, upgrader.getRecordsLeftToUpgrade());
        // Every begin in this file is paired with an end, in finally or right after commit, so no
        // transaction may still be active here.
        assertFalse(tx.isActive());
    }
}
