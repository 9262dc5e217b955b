// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy cache's store of artifact set pointers.
package com.ibm.uclab.csrepl.ptrstore;

public interface PtrStore {
}
