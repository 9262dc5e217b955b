/*
 * Persists one row in vc_persistent_meta_gen_state that tracks a metadata generator's scan
 * progress. It holds the generator's class name and version, the end and newest scanned commit
 * ids, and a yes/no lock flag. The public constructor fills these from a generator and an end
 * commit, and the setters change them afterwards.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This class tracks the status of RecordMetadata generation
 * @see RecordMetadataGenerator
 */
@Entity
@Table(name = "vc_persistent_meta_gen_state")
public class RecordMetadataGeneratorState {
    
    /**
     * A new id comes from IDGenerator at construction and is stored as a character UUID column.
     */
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * Filled from the generator's runtime class name, so any instances of one class share this
     * value; a name over 255 characters fails validation.
     */
    @NotNull
    @Column(name="metadata_generator")
    @Length(min=1, max=255)
    private String metadataGeneratorName;

    @NotNull
    @Column(name="metadata_generator_version")
    private int metadataGeneratorVersion;
    
    @NotNull
    @Column(name="scan_end_commit")
    private long scanEndCommit;
    
    @NotNull
    @Column(name="newest_scanned_commit")
    private long newestScannedCommit;
    
    /**
     * The yes_no type stores the flag as 'Y' or 'N' rather than a numeric column.
     */
    @NotNull
    @Column(name="locked")
    @Type(type = "yes_no")
    private boolean locked;
    
    /**
     * JPA needs a no-argument constructor to build entities from loaded rows.
     */
    private RecordMetadataGeneratorState() {
    }
    
    public RecordMetadataGeneratorState(RecordMetadataGenerator generator, long endCommit) {
        this.metadataGeneratorName = generator.getClass().getName();
        this.metadataGeneratorVersion = generator.getGeneratorVersion();
        this.scanEndCommit = endCommit;
        // Zero matches Repository.getCurrentCommit's value for "no commit", so a fresh state
        // counts as having scanned nothing.
        this.newestScannedCommit = 0;
    }
    
    public UUID getId() {
        return id;
    }
    
    public String getMetadataGeneratorName() {
        return this.metadataGeneratorName;
    }

    public int getMetadataGeneratorVersion() {
        return metadataGeneratorVersion;
    }

    /**
     * This method is only meant to be called by the RecordMetadataService
     */
    void setMetadataGeneratorVersion(RecordMetadataGenerator generator) {
        // The version is copied again from the generator, so the stored value follows that
        // generator's current version.
        this.metadataGeneratorVersion = generator.getGeneratorVersion();
    }

    public long getNewestScannedCommit() {
        return newestScannedCommit;
    }

    public void setNewestScannedCommit(long newestScannedCommit) {
        this.newestScannedCommit = newestScannedCommit;
    }

    public long getScanEndCommit() {
        return scanEndCommit;
    }

    public void setScanEndCommit(long scanEndCommit) {
        this.scanEndCommit = scanEndCommit;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
