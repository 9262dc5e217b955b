// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import ilog.rules.teamserver.brm.IlrBaseline;

import java.util.List;

public final class IlrSessionHelper {
    private IlrSessionHelper() {
    }

    /** The baselines the rule app was deployed from. */
    public static List<IlrBaseline> getDeployedBaselines(IlrSession session, IlrElementHandle ruleApp)
            throws IlrApplicationException {
        return session.getDeployedBaselines(ruleApp);
    }
}
