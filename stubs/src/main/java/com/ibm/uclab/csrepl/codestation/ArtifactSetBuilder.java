// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): writes a new artifact set (no stand-in service writes sets).
package com.ibm.uclab.csrepl.codestation;

public interface ArtifactSetBuilder {
}
