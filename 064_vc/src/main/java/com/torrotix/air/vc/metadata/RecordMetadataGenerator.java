package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;

import java.util.Collection;
import java.util.UUID;

/**
 * Metadata generator for Persistents
 */
public interface RecordMetadataGenerator {
    /**
     * Which property of a Persistent a filter's value is compared against.
     */
    public static enum GeneratorFilterField {DIRECTORY, PATH}
    public static enum GeneratorFilterComparison {LIKE, EQ}
    
    /**
     * <p>Filter class for filtering which Persistents are scanned by the generator.<p>
     * <p>field/comparison pairs indicate the property of the Persistent and how it is compared 
     * to the filterValue.</p>
     */
    public static class GeneratorFilter {
        private GeneratorFilterField filterField;
        private GeneratorFilterComparison filterComparison;
        private String filterValue;

        public GeneratorFilter(GeneratorFilterField field, GeneratorFilterComparison comparison, String value) {
            filterField = field;
            filterComparison = comparison;
            filterValue = value;
        }
        public GeneratorFilterField getField() {
            return filterField;
        }
        public GeneratorFilterComparison getComparison() {
            return filterComparison;
        }
        public String getValue() {
            return filterValue;
        }
    }

    /**
     * @return version of this generator - this is usually hard-coded
     */
    int getGeneratorVersion();
    
    /**
     * @return a display name for this generator.
     */
    String getGeneratorDisplayName();

    /**
     * @return collection of filters for this generator
     */
    Collection<GeneratorFilter> getFilters();
    
    /**
     * @param persistent the persistent to generate metadata for
     * @return the collection of metadata to create for the persistent.
     */
    Collection<RawRecordMetadata> generateMetadata(Persistent persistent);
    
    /**
     * This method returns a lock identifier's UUID. This lock id represents whether or not this
     * generator will need to run in an HA environment. Multiple generator instances can provide the same
     * lock id to prevent them from running at the same time, e.g., if the same code runs with different configuration.
     * <p>If <code>null</code> is returned, no lock is used and the metadata generator is expected to handle
     * its own multi-threaded interactions.</p>
     */
    UUID getLockId();
}
