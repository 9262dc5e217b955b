// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.brm;

import java.util.ArrayList;
import java.util.List;

/** A RuleApp: its version, the rule projects it packs and the names of its deployed baselines. */
public class IlrRuleApp extends IlrModelElement {
    private final int major;
    private final int minor;
    private final List<String> projects = new ArrayList<String>();
    private final List<String> deployedBaselines = new ArrayList<String>();

    public IlrRuleApp(String name, int major, int minor) {
        super("brm.RuleApp", name);
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public List<String> getProjects() {
        return projects;
    }

    public List<String> getDeployedBaselines() {
        return deployedBaselines;
    }
}
