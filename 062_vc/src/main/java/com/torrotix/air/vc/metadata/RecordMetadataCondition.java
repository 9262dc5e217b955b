/*
 * An immutable query condition made of generator name, key, value and comparison mode; the
 * constructor sets all four fields and rejects none, including nulls.
 */
package com.torrotix.air.vc.metadata;

/**
 * Selects records whose metadata from the named generator has the key, with a value compared as
 * given.
 */
public class RecordMetadataCondition {
    /**
     * How each mode is applied is left to the code that reads the condition.
     */
    public static enum MetadataComparison {EQ, LIKE, ILIKE}

    private final String generatorName;
    private final String key;
    private final String value;
    private final MetadataComparison comparison;

    public RecordMetadataCondition(String generatorName, String key, String value,
            MetadataComparison comparison) {
        this.generatorName = generatorName;
        this.key = key;
        this.value = value;
        this.comparison = comparison;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public MetadataComparison getComparison() {
        return comparison;
    }
}
