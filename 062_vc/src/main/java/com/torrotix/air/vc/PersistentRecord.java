/*
 * An immutable, read-only-cached entity storing one version of a path's serialized data as written
 * in a single commit. relativeVersion numbers the versions of a path; PersistentWriter sets it to
 * the previous latest version plus one. A true deleted flag marks a version that records a
 * deletion. The directory is derived from the path at construction, and metadata rows hang off the
 * record through a cascading one-to-many.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.commons.path.PathUtils;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_persistent_record")
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class PersistentRecord
implements Serializable {

    private static final long serialVersionUID = -8478218118264738328L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name="path")
    @Length(min=1, max=255)
    private String path;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "commit_id", nullable = false, updatable = false)
    private Commit commit;

    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;

    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;

    @Lob
    @Column(name = "persistent_data")
    private String data;

    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted = false;

    /**
     * The list is mapped by RecordMetadata's record field, and CascadeType.ALL makes session
     * operations on a record apply to its metadata as well.
     */
    @OneToMany(mappedBy = "record")
    @Cascade(CascadeType.ALL)
    List<RecordMetadata> metadataList = new ArrayList<RecordMetadata>();

    private PersistentRecord() {
        // this space intentionally left blank
    }

    /**
     * The variation argument becomes relativeVersion; the constructor is package-private, so
     * records are built only inside this package.
     */
    PersistentRecord(String path, Commit commit, Integer variation, String data, boolean deleted) {
        this.path = path;
        this.commit = commit;
        this.relativeVersion = variation;
        this.data = data;
        // The directory is the head part that PathUtils.splitIntoHeadAndTail yields for the path;
        // it is computed once here and never recomputed.
        this.directory = PathUtils.splitIntoHeadAndTail(path).getHead();
        this.deleted = deleted;
    }

    public Commit getCommit() {
        return commit;
    }

    public Long getCommitNumber() {
        // The commit must be set, because the id is read through it.
        return commit.getId();
    }

    public Integer getRelativeVersion() {
        return relativeVersion;
    }

    public String getPath() {
        return path;
    }

    String getData() {
        return data;
    }

    Boolean isDeleted() {
        return deleted;
    }

    String getDirectory() {
        return directory;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PersistentRecord) {
            PersistentRecord other = (PersistentRecord) obj;
            // Commits are compared by reference, so two records with the same path are equal only
            // when they hold the very same Commit instance.
            result = other.path.equals(this.path)
                    && (other.commit == this.commit);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // The hash mixes the class, the path and commit.hashCode(), while equals compares the
        // commits by identity.
        hash = (hash * 31) + getClass().hashCode();
        hash = (hash * 31) + this.path.hashCode();
        hash = (hash * 31) + this.commit.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // relativeVersion is formatted with %d, and id and commit are converted with toString().
        return String.format("{id: '%s', path: '%s' commit: '%s', "
                + "relativeVersion: '%d', directory: '%s', deleted: '%b'}",
                id.toString(), path, commit.toString(), relativeVersion,
                directory, deleted);
    }
}
