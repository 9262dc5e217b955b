// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): holds the CodestationService the REST resources serve.
package com.ibm.uclab.csrepl.codestation;

public class CodestationServiceLookup {
    private static volatile CodestationService service;

    public static void set(CodestationService s) {
        service = s;
    }

    public static CodestationService get() {
        return service;
    }
}
