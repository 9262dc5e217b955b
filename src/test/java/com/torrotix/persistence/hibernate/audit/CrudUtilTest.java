/*
 * Checks CrudUtil's audit helpers on a small entity. calculateChanges reports only @Auditable
 * fields whose values differ, and compares lists by elements and counts but not by order. The
 * reflection helpers follow dotted property paths, turn getter names into property names and build
 * the entity's unique key from its class and id.
 */
package com.torrotix.persistence.hibernate.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.audit.event.Change;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CrudUtilTest {

    static class Item extends AbstractEntity<Serializable> {
        private static final long serialVersionUID = 1L;
        @Auditable
        private String name;
        @Auditable
        private List<String> tags;
        @Auditable
        private Item owner;
        private String note;

        Item(String name, List<String> tags, Item owner, String note) {
            this.name = name;
            this.tags = tags;
            this.owner = owner;
            this.note = note;
        }

        public Serializable getId() {
            return name;
        }

        String getName() {
            return name;
        }

        List<String> getTags() {
            return tags;
        }

        public Item getOwner() {
            return owner;
        }

        String getNote() {
            return note;
        }
    }

    @Test
    void reportsTheChangedAuditedFields() throws Exception {
        Item boss = new Item("boss", null, null, null);
        Item before = new Item("a", Arrays.asList("x", "y", "y"), boss, "n1");
        // after differs from before in name, tag order and note, yet only name is reported: [x, y,
        // y] and [y, x, y] hold the same elements, and note is not audited.
        Item after = new Item("b", Arrays.asList("y", "x", "y"), boss, "n2");
        List<Change> changes = CrudUtil.calculateChanges(before, after);
        assertEquals(1, changes.size());
        assertEquals("name", changes.get(0).getPropertyName());
        assertEquals("b", changes.get(0).getNewValue());
        // other changes tags to two x and one y and drops the owner, giving two changes reported
        // as tags then owner, with null as the owner's new value.
        Item other = new Item("a", Arrays.asList("x", "x", "y"), null, "n1");
        List<Change> changes2 = CrudUtil.calculateChanges(before, other);
        assertEquals("tags owner", changes2.get(0).getPropertyName() + " " + changes2.get(1).getPropertyName());
        assertNull(changes2.get(1).getNewValue());

        // The path walks owner, then name; a null owner along the way gives null rather than an
        // error, while an unknown property throws AuditException.
        assertEquals("boss", CrudUtil.retrieveObjectValue(before, "owner.name"));
        assertNull(CrudUtil.retrieveObjectValue(boss, "owner.name"));
        assertEquals(Item.class, CrudUtil.retrieveObjectType(before, "owner"));
        assertThrows(AuditException.class, () -> CrudUtil.retrieveObjectValue(before, "missing"));
        // A get prefix is stripped and the next letter lower-cased; an is prefix is not recognised
        // and gives null.
        assertEquals("name", CrudUtil.getPropertyName("getName"));
        assertNull(CrudUtil.getPropertyName("isActive"));
        // The key is the class's canonical name, with dots for the nested class, then # and
        // getId().
        assertEquals("com.torrotix.persistence.hibernate.audit.CrudUtilTest.Item#a", CrudUtil.createEntityUniqueKey(before));
    }
}
