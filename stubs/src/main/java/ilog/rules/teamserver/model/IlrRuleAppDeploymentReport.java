// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** What a deployment to a rule execution server did. */
public class IlrRuleAppDeploymentReport {
    private final String text;

    public IlrRuleAppDeploymentReport(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
