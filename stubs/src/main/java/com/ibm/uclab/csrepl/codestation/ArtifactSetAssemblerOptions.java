// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): options of an ArtifactSetAssembler.
package com.ibm.uclab.csrepl.codestation;

public interface ArtifactSetAssemblerOptions {
}
