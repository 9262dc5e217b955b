// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): holds the access policy of the library's bm REST resources.
package com.ibm.uclab.csrepl.bm.security;

public class BmResourceSecurityLookup {
    private static volatile BmResourceSecurityNoAccess security;

    public static void set(BmResourceSecurityNoAccess s) {
        security = s;
    }
}
