// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): holds the ArtifactSetManager in use.
package com.ibm.uclab.csrepl.asm;

public class ArtifactSetManagerLookup {
    private static volatile ArtifactSetManager manager;

    public static void set(ArtifactSetManager m) {
        manager = m;
    }
}
