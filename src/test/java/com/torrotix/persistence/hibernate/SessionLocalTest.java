/*
 * Checks that a SessionLocal keeps one value per TxManager session: a forced inner transaction
 * sees a fresh initial value, and the outer value returns after the inner one ends.
 */
package com.torrotix.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class SessionLocalTest {

    @Test
    void keepsOneValuePerSession() {
        Configuration config = new Configuration();
        config.setProperty("hibernate.connection.url", "jdbc:h2:mem:sessionlocal;DB_CLOSE_DELAY=-1");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        TxManager tx = new TxManager(config.buildSessionFactory());
        SessionLocal<String> local = new SessionLocal<String>(tx) {
            @Override
            protected String initialValue() {
                return "initial";
            }
        };
        // Before begin there is no transaction, so get throws instead of giving the initial value.
        assertThrows(RuntimeException.class, local::get);

        tx.begin();
        assertEquals("initial", local.get());
        local.set("outer");
        // forceBegin opens a separate session, so get falls back to initialValue until forceEnd
        // brings "outer" back.
        tx.forceBegin();
        assertEquals("initial", local.get());
        local.set("inner");
        tx.forceEnd();
        assertEquals("outer", local.get());
        // remove makes the next get call initialValue again, while set(null) stores null rather
        // than resetting.
        local.remove();
        assertEquals("initial", local.get());
        local.set(null);
        assertEquals(null, local.get());
        tx.end();

        // A new transaction starts over at initialValue; the earlier value is not carried across.
        tx.begin();
        assertEquals("initial", local.get());
        tx.end();
    }
}
