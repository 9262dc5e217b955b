/*
 * Codestation service whose only data operation, openArtifactSet, passes straight to the
 * CodestationClient. start and stop start and close that client. Every other operation throws
 * UnsupportedOperationException, so this service can only be used to open artifact sets for
 * reading. It stores no state besides the client.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The relay's default codestation service: artifact sets are read from the server as each agent
 * request asks for them, with the agent's credentials, and nothing is kept. Like the cache, it only
 * reads artifact sets; the other operations are unsupported.
 */
class CodestationServiceNonReplicating implements CodestationService {
    /**
     * Stored as given, without a null check; a null client fails only when start or
     * openArtifactSet is first called.
     */
    private final CodestationClient client;

    CodestationServiceNonReplicating(CodestationClient client) {
        this.client = client;
    }

    @Override
    public void start() {
        client.start();
    }

    /**
     * close() may throw IOException, which stop() is not declared to throw. The exception is
     * therefore rethrown wrapped in UncheckedIOException, and a caller that catches
     * RuntimeException will see it.
     */
    @Override
    public void stop() {
        try {
            client.close();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The id and filter go to the client unchanged, and nothing is kept here between calls.
     */
    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        return client.openArtifactSet(artifactSetId, filter);
    }

    /**
     * Per-file metadata is not served; callers must read the whole set through openArtifactSet.
     */
    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Deleting, tagging and building need stored sets, and none are kept here, so these calls
     * throw at once.
     */
    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Nothing is stored here, so the call throws instead of reporting zero usage.
     */
    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }
}
