// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): downloads an artifact set's files into a folder.
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Writes each file of the artifact set under the destination folder, at its path in the set. A
 * failed attempt is tried again (a second later) up to the maximum number of attempts, unless the
 * set does not exist or the credentials are refused.
 */
public class Download {
    private final CodestationClient client;
    private final File dest;
    private final UUID artifactSetId;
    private int maxDownloadAttempts = 1;

    public Download(CodestationClient client, File dest, UUID artifactSetId) {
        this.client = client;
        this.dest = dest;
        this.artifactSetId = artifactSetId;
    }

    public void setMaxDownloadAttempts(int maxDownloadAttempts) {
        this.maxDownloadAttempts = maxDownloadAttempts;
    }

    public void run() throws IOException {
        for (int attempt = 1;; attempt++) {
            try {
                download();
                return;
            }
            catch (AuthenticationException | AuthorizationException | FileNotFoundException e) {
                throw e;
            }
            catch (IOException e) {
                if (attempt >= maxDownloadAttempts) {
                    throw e;
                }
            }
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException("download interrupted: " + artifactSetId);
            }
        }
    }

    private void download() throws IOException {
        Path root = dest.toPath().toAbsolutePath().normalize();
        try (ArtifactSetReader reader = client.openArtifactSet(artifactSetId, null)) {
            for (CodestationInputStream in; (in = reader.read()) != null;) {
                try (CodestationInputStream file = in) {
                    Path target = root.resolve(file.getMeta().getPath());
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
