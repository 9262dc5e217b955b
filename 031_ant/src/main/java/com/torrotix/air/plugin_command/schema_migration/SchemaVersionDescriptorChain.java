package com.torrotix.air.plugin_command.schema_migration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An ordered collection of version descriptors for a document schema of interest.  This chain can be initialized
 * in order (oldest first) so that document validation and translation can be shepherded up to the most current
 * version fo the schema.
 * Use getDescriptors() to access the collection in order of oldest to latest.
 */
public class SchemaVersionDescriptorChain {

    private LinkedList<SchemaVersionDescriptor> descriptorList ;

    public SchemaVersionDescriptorChain() {
        descriptorList = new LinkedList<SchemaVersionDescriptor>();
    }

    /**
     * Descriptors must be appended oldest first. Each new one is linked after the current last.
     * Null and already present descriptors (by equals) are rejected. Returns this so calls can be
     * chained.
     */
    public SchemaVersionDescriptorChain append(SchemaVersionDescriptor descriptor) {
        if (descriptor == null) {
            throw new NullPointerException("Attempting to append a null SchemaVersionDescriptor");
        }
        if (descriptorList.contains(descriptor)) {
            throw new IllegalArgumentException("Attempting to append a SchemaVersionDescriptor that already exists iin the version chain.");
        }

        int i = descriptorList.size();
        if (i > 0 ) {
            SchemaVersionDescriptor previous = descriptorList.get(i-1);
            previous.setNext(descriptor);
            descriptor.setPrev(previous);
        }

        descriptorList.add(descriptor);
        return this;
    }

    /**
     * Throws NoSuchElementException when nothing has been appended.
     */
    public SchemaVersionDescriptor getFirstDescriptor() {
        return descriptorList.getFirst();
    }

    public SchemaVersionDescriptor getLastDescriptor() {
        return descriptorList.getLast();
    }

    public List<SchemaVersionDescriptor> getDescriptors() {
        // A copy, so changing the returned list does not alter the chain or its links.
        return new ArrayList<SchemaVersionDescriptor>(descriptorList);
    }
}
