package com.torrotix.air.vc.metadata;

/**
 * A generator whose metadata must be complete before the repository starts serving.
 */
public interface PreStartRecordMetadataGenerator extends RecordMetadataGenerator {
}
