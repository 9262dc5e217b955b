// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's codestation service, which the stand-in does not provide.
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Every constructor and method throws UnsupportedOperationException, so no instance can be made
 * and none of the service operations run here. Only the constructor's exception has a message, and
 * it names the setting agentrelay.codestation.use_legacy_cache=false.
 */
public class CodestationServiceImpl implements CodestationService {

    public CodestationServiceImpl(ArtifactSetManager asm, BlobManager bm, Object options) {
        throw new UnsupportedOperationException("legacy codestation cache not available: set agentrelay.codestation.use_legacy_cache=false");
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) {
        throw new UnsupportedOperationException();
    }

    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) {
        throw new UnsupportedOperationException();
    }

    public CodestationInputStream openFile(UUID artifactSetId, String path) {
        throw new UnsupportedOperationException();
    }

    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) {
        throw new UnsupportedOperationException();
    }

    public void deleteArtifactSet(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) {
        throw new UnsupportedOperationException();
    }

    public ArtifactSetBuilder createBuilder(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) {
        throw new UnsupportedOperationException();
    }

    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    public boolean isMetadataOnly(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    public long estimateDiskUsage(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }

    public Set<String> getGeoTags(UUID artifactSetId) {
        throw new UnsupportedOperationException();
    }
}
