/*
 * Runs TxManager's nesting rules against an in-memory H2 database. A nested begin reuses the outer
 * session, and forceBegin opens a separate one that is discarded when ended without commit. Work
 * queued on the outer transaction runs when it ends. A nested end without commit makes the outer
 * commit throw, and that transaction's post-commit work is skipped.
 */
package com.torrotix.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class TxManagerTest {

    @Entity
    public static class Item {
        @Id
        public int id;
    }

    @Test
    void nestedAndForcedTransactions() {
        // hbm2ddl create builds the Item table, and DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive between sessions so the final count can see committed rows.
        TxManager tx = new TxManager(new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:txm;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory());
        List<String> log = new ArrayList<String>();

        tx.begin();
        Session outer = tx.getSession();
        tx.queuePostCommitWork(() -> log.add("post-commit"));
        tx.queueFinallyWork(() -> log.add("finally " + tx.isActive()));
        tx.begin();
        assertSame(outer, tx.getSession());
        outer.save(item(1));
        // The nested commit and end leave the outer transaction open on the same session.
        tx.commit();
        tx.end();
        tx.forceBegin();
        assertNotSame(outer, tx.getSession());
        tx.getSession().save(item(2));
        // Ended without commit, the forced transaction's item 2 never reaches the database, and
        // the outer session becomes current again.
        tx.forceEnd();
        assertSame(outer, tx.getSession());
        tx.commit();
        tx.end();
        // "finally false" shows that finally work runs once isActive already reports false.
        assertEquals(List.of("post-commit", "finally false"), log);

        tx.begin();
        tx.queuePostCommitWork(() -> log.add("not committed"));
        tx.begin();
        tx.getSession().save(item(3));
        tx.end();
        // After the nested end without commit, the outer commit throws IllegalStateException and
        // its queued post-commit work never runs, so the log keeps two entries.
        assertThrows(IllegalStateException.class, tx::commit);
        tx.end();
        assertFalse(tx.isActive());
        assertEquals(2, log.size());

        tx.begin();
        // Only item 1 is stored; items 2 and 3 belonged to transactions that were not committed.
        // The query names the nested entity TxManagerTest$Item, the unqualified binary class name
        // Hibernate uses by default.
        assertEquals(1L, tx.getSession().createQuery("select count(*) from TxManagerTest$Item").uniqueResult());
        tx.end();
    }

    private static Item item(int id) {
        Item result = new Item();
        result.id = id;
        return result;
    }
}
