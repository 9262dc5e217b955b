// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): selects the files of an artifact set by path.
package com.ibm.uclab.csrepl.codestation;

public interface Filter {

    boolean accept(String path);
}
