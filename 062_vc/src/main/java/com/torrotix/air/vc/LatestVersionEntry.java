/*
 * Holds one mutable row per path, keyed by the path itself, that points at the newest
 * PersistentRecord for that path. It also copies that record's version, deleted flag, directory
 * and commit id into its own columns. PersistentWriter either builds a new entry from a record
 * through the constructor or uses the setters to repoint an existing, session-loaded entry at a
 * newer record. Unlike the record entities, it is neither immutable nor cached.
 */
package com.torrotix.air.vc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_latest_version_entry")
public class LatestVersionEntry {

    @Id
    @NotNull
    @Column(name="path")
    @Length(min = 1, max = 255)
    private String path;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "persistent_record_id")
    private PersistentRecord record;

    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;

    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted;

    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;

    /**
     * The commit is kept as a plain id column rather than a relation, filled from
     * PersistentRecord.getCommitNumber().
     */
    @NotNull
    @Column(name = "commit_id")
    private Long commit;

    private LatestVersionEntry() {
        // intentionally blank
    }

    /**
     * All copied columns come from the given record, so the record must be non-null and already
     * linked to a Commit for getCommitNumber() to succeed.
     */
    public LatestVersionEntry(PersistentRecord record) {
        this.record = record;
        this.path = record.getPath();
        this.relativeVersion = record.getRelativeVersion();
        this.deleted = record.isDeleted();
        this.directory = record.getDirectory();
        this.commit = record.getCommitNumber();
    }

    protected String getPath() {
        return path;
    }

    protected PersistentRecord getPersistentRecord() {
        return record;
    }

    protected void setPersistentRecord(PersistentRecord record) {
        this.record = record;
    }

    protected Integer getRelativeVersion() {
        return relativeVersion;
    }

    /**
     * The setter takes a primitive int, so a null version cannot be set through it.
     */
    protected void setRelativeVersion(int version) {
        this.relativeVersion = version;
    }

    protected Boolean isDeleted() {
        return deleted;
    }

    protected void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    protected Long getCommitNumber() {
        return commit;
    }

    protected void setCommitNumber(Long commit) {
        this.commit = commit;
    }

    protected String getDirectory() {
        return this.directory;
    }

    protected void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Two entries are equal when their paths are equal and their records are equal under
     * PersistentRecord.equals, which compares path and Commit identity.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof LatestVersionEntry) {
            LatestVersionEntry other = (LatestVersionEntry) obj;
            result =
                    other.path.equals(this.path)
                    && other.record.equals(this.record);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash combines the class, the path and the record, the same fields equals compares,
        // so equal entries of this class hash alike.
        int hash = 1;
        hash = (hash * 31) + getClass().hashCode();
        hash = (hash * 31) + path.hashCode();
        hash = (hash * 31) + record.hashCode();
        return hash;
    }
}
