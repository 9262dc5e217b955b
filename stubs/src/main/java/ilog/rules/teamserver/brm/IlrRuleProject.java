// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.brm;

import java.util.LinkedHashMap;
import java.util.Map;

/** A rule project: its current baseline ("main", the rules being edited) and its named baselines. */
public class IlrRuleProject extends IlrModelElement {
    private final IlrBaseline currentBaseline = new IlrBaseline("main", new LinkedHashMap<String, String>());
    private final Map<String, IlrBaseline> baselines = new LinkedHashMap<String, IlrBaseline>();

    public IlrRuleProject(String name) {
        super("brm.RuleProject", name);
    }

    public IlrBaseline getCurrentBaseline() {
        return currentBaseline;
    }

    public Map<String, IlrBaseline> getBaselines() {
        return baselines;
    }
}
