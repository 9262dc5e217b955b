// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import ilog.rules.teamserver.brm.IlrBrmPackage;

/** The repository's model: its element classes and features. */
public class IlrModelInfo {
    private final IlrBrmPackage brmPackage = new IlrBrmPackage();

    public IlrBrmPackage getBrmPackage() {
        return brmPackage;
    }
}
