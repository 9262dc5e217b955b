/*
 * An immutable, read-only-cached Hibernate entity recording that one path was modified or deleted
 * in a given commit. Each instance gets its own UUID when built, carries a required link to its
 * Commit, and stores the entry type by its constant name.
 */
package com.torrotix.air.vc;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="vc_commit_path_entry")
@Cache(usage=CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class CommitPathEntry
implements Serializable {
    private static final long serialVersionUID = 8136593811108836488L;

    /**
     * The type is stored with EnumType.STRING, so renaming a constant changes what is written and
     * breaks matching against rows already stored under the old name.
     */
    public enum EntryType {
        MODIFIED, DELETED
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @ManyToOne
    @JoinColumn(name = "commit_id")
    Commit commit;

    @NotNull
    @Column(name="path")
    @Length(min=1, max=255)
    private String path;

    @NotNull
    @Column(name="entry_type")
    @Enumerated(EnumType.STRING)
    private EntryType type;

    /**
     * Hibernate needs this no-argument constructor to build instances from rows.
     */
    private CommitPathEntry() {
        // this space intentionally left blank
    }

    public CommitPathEntry(Commit commit, String path, EntryType type) {
        this.commit = commit;
        this.path = path;
        this.type = type;
    }

    protected UUID getId() {
        return id;
    }

    protected String getPath() {
        return path;
    }

    protected EntryType getType() {
        return type;
    }
}
