// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the artifact store as the relay's REST resources use it.
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface CodestationService {

    void start();

    void stop();

    ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException;

    List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException;

    CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException;

    void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) throws IOException;

    void deleteArtifactSet(UUID artifactSetId) throws IOException;

    void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException;

    ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException;

    ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException;

    ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException;

    boolean isMetadataOnly(UUID artifactSetId) throws IOException;

    long estimateDiskUsage(UUID artifactSetId) throws IOException;

    Set<String> getGeoTags(UUID artifactSetId) throws IOException;
}
