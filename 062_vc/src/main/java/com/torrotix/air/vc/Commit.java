/*
 * Commit is a Hibernate entity for one commit row in vc_commit, cached read-only and marked
 * immutable once loaded. Code in this package builds it with the package-private constructor and
 * records touched paths through addPathModified and addPathDeleted. The CommitPathEntry children
 * are saved along with the commit. Readers get the modified and deleted paths as separate lists.
 * Ordering, equality and hashing all rest on the id alone.
 */
package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Immutable;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_commit")
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class Commit implements Comparable<Commit> {
    @Id
    @Column(name="id")
    private Long id;

    @Column(name="commit_time")
    private Long time;

    @NotNull
    @Column(name="commit_user")
    @Length(min=1, max=255)
    private String user;

    @Column(name="commit_comment")
    @Length(max=1000)
    private String comment;

    /**
     * The entries point back through their commit field, and every operation cascades, so
     * persisting the commit also persists its entries.
     */
    @OneToMany(mappedBy="commit")
    @Cascade(value=CascadeType.ALL)
    private List<CommitPathEntry> pathEntries = new ArrayList<CommitPathEntry>();
    
    private Commit() {
        //hibernate
    }
    
    Commit(
            Long id,
            String user,
            String comment) {
        this.id = id;
        // The time is taken when the object is built, in milliseconds since the epoch, not when it
        // is stored.
        this.time = System.currentTimeMillis();
        this.user = user;
        this.comment = comment;
    }

    void addPathModified(String path) {
        // Nothing removes duplicates, so adding the same path twice gives two entries, and both
        // appear in the returned list.
        this.pathEntries.add(
                new CommitPathEntry(this, path, CommitPathEntry.EntryType.MODIFIED));
    }

    void addPathDeleted(String path) {
        this.pathEntries.add(
                new CommitPathEntry(this, path, CommitPathEntry.EntryType.DELETED));
    }
    
    /**
     * Unboxes the Long id, so this would throw if id were null.
     */
    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    /**
     * @return the paths modified in this commit.
     */
    public List<String> getPathModifiedList() {
        List<String> result = new ArrayList<String>();

        // Each call builds a new list by filtering entries in insertion order, so changing the
        // result leaves the commit untouched.
        for (CommitPathEntry entry : pathEntries) {
            if (entry.getType() == CommitPathEntry.EntryType.MODIFIED) {
                result.add(entry.getPath());
            }
        }

        return result;
    }

    /**
     * @return the paths deleted in this commit.
     */
    public List<String> getPathDeletedList() {
        List<String> result = new ArrayList<String>();

        for (CommitPathEntry entry : pathEntries) {
            if (entry.getType() == CommitPathEntry.EntryType.DELETED) {
                result.add(entry.getPath());
            }
        }

        return result;
    }
    
    /**
     * Sorts commits in ascending id order, matching equals.
     */
    public int compareTo(Commit other) {
        Long thisId = id.longValue();
        Long otherId = other.getId();
        return thisId.compareTo(otherId);
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Commit) {
            Commit other = (Commit)obj;
            // Both getters return primitive long values, so == compares values, not Long
            // references.
            result = other.getId() == this.getId();
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + Long.valueOf(id).hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId();
    }
}
