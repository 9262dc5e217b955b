// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.brm;

import java.util.Map;

/** A named state of a rule project: its rules (name to rule text) at that point. */
public class IlrBaseline extends IlrModelElement {
    private final Map<String, String> rules;

    public IlrBaseline(String name, Map<String, String> rules) {
        super("brm.Baseline", name);
        this.rules = rules;
    }

    public Map<String, String> getRules() {
        return rules;
    }
}
