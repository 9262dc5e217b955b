// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): holds the access policy of the library's asm REST resources.
package com.ibm.uclab.csrepl.asm.security;

public class AsmResourceSecurityLookup {
    private static volatile AsmResourceSecurityNoAccess security;

    public static void set(AsmResourceSecurityNoAccess s) {
        security = s;
    }
}
