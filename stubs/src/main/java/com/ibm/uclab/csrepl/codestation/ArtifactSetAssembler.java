// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): assembles artifact sets (no stand-in service assembles sets).
package com.ibm.uclab.csrepl.codestation;

public interface ArtifactSetAssembler {
}
