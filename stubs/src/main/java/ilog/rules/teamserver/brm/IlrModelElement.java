// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.brm;

import ilog.rules.teamserver.model.IlrElementDetails;

/** A named element of the repository. */
public class IlrModelElement implements IlrElementDetails {
    private final String type;
    private final String name;

    public IlrModelElement(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        return "name".equals(propertyName) ? name : null;
    }
}
