package com.torrotix.air.vc.metadata;

/**
 * One key/value pair a RecordMetadataGenerator derives from a persistent, before it is bound to a
 * record as RecordMetadata.
 */
public class RawRecordMetadata {
    private final String key;
    private final String value;

    public RawRecordMetadata(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
