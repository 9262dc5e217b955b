// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the policy that denies every caller the library's own bm REST resources (the stand-in serves none).
package com.ibm.uclab.csrepl.bm.security;

public class BmResourceSecurityNoAccess {
}
