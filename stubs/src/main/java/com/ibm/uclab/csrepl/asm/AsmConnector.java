// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the connection to the server's artifact set pointers.
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.UUID;

public interface AsmConnector {

    void start();

    void stop();

    /**
     * @return the id of the blob holding the artifact set's item table, or null if there is none
     */
    UUID getBlobId(UUID csClientId, UUID artifactSetId) throws IOException;

    /**
     * @return the item table blob and geo tags of every artifact set the server offers the client
     */
    IDMappingReader getMappingReader(UUID csClientId) throws IOException;
}
