// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the legacy blob manager's connection to the server.
package com.ibm.uclab.csrepl.bm;

public interface BmConnector {
}
