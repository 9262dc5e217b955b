// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the policy that denies every caller the library's own asm REST resources (the stand-in serves none).
package com.ibm.uclab.csrepl.asm.security;

public class AsmResourceSecurityNoAccess {
}
