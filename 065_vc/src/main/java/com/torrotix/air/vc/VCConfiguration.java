/*
 * Default configuration in which setAdminSecurity does nothing and each generator getter returns a
 * new empty list, so no metadata generators are configured. getMetadataGeneratorForState searches
 * getMetadataGenerators by fully qualified class name.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;

import java.util.ArrayList;
import java.util.List;

public class VCConfiguration {
    public void setAdminSecurity() {
    }

    public List<RecordMetadataGenerator> getMetadataGenerators() {
        return new ArrayList<RecordMetadataGenerator>();
    }

    public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
        return new ArrayList<PreStartRecordMetadataGenerator>();
    }

    public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
        return new ArrayList<RecordMetadataGenerator>();
    }

    public RecordMetadataGenerator getMetadataGeneratorForState(RecordMetadataGeneratorState state) {
        RecordMetadataGenerator result = null;
        // Compares each generator's fully qualified class name with the name stored in the state
        // and keeps the first match; with the default empty list the result is always null.
        for (RecordMetadataGenerator generator : getMetadataGenerators()) {
            if (generator.getClass().getName().equals(state.getMetadataGeneratorName())) {
                result = generator;
                break;
            }
        }
        return result;
    }
}
