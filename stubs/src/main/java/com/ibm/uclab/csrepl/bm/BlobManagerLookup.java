// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): holds the BlobManager in use.
package com.ibm.uclab.csrepl.bm;

public class BlobManagerLookup {
    private static volatile BlobManager manager;

    public static void set(BlobManager m) {
        manager = m;
    }
}
