/*
 * Immutable Hibernate entity, cached read-only, that stores one key and value produced by a
 * metadata generator for one persistent record version. The constructor copies the record's commit
 * number, the generator's fully qualified class name and the raw key and value.
 * RecordMetadataService creates these rows and deletes them by generator name and commit range.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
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

/**
 * Associates metadata values derived from the versioned file (ex - name) to 
 * the persistent record.
 */
@Entity
@Table(name="vc_persistent_record_metadata")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY, region = "vcCache")
@Immutable
public class RecordMetadata implements Serializable {
    
    private static final long serialVersionUID = -7465955933156989477L;

    /**
     * The id is generated when the object is constructed, before Hibernate saves it.
     */
    @Id 
    @Column(name="id")
    @Type(type="uuid-char")
    UUID id = IDGenerator.createID();
    
    /**
     * Fully qualified class name of the generator; the delete query in RecordMetadataService
     * matches on it, so renaming a generator class leaves its old rows untouched.
     */
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    String metadataGeneratorName;
    
    @NotNull
    @Column(name="metadata_key")
    @Length(min=1, max=255)
    String key;
    
    /**
     * The 1 to 255 limit matches the service, which skips null or empty values before constructing
     * this object.
     */
    @NotNull
    @Column(name="metadata_value")
    @Length(min=1, max=255)
    String value;

    @NotNull
    @ManyToOne
    @JoinColumn(name="persistent_record_id")
    PersistentRecord record;

    // this column holds the same commit number as the record field above,
    // so queries on the commit don't need a table join
    @NotNull
    @Column(name="persistent_record_commit")
    Long recordCommit;
    
    /**
     * No-argument constructor used only by Hibernate when it loads rows.
     */
    private RecordMetadata() {
    }
    
    public RecordMetadata(PersistentRecord record, RecordMetadataGenerator metadataGenerator, RawRecordMetadata rawMetadata) {
        this.record = record;
        // Copied once at construction; because the entity is immutable, it never drifts from the
        // record's commit.
        this.recordCommit = record.getCommitNumber();
        this.metadataGeneratorName = metadataGenerator.getClass().getName();
        this.key = rawMetadata.getKey();
        this.value = rawMetadata.getValue();
    }
}
