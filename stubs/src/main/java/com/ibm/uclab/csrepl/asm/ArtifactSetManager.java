// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the manager of artifact set pointers (only its lifecycle is used).
package com.ibm.uclab.csrepl.asm;

public interface ArtifactSetManager {

    void start();

    void stop();
}
