// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

public class IlrObjectNotFoundException extends IlrApplicationException {
    private static final long serialVersionUID = 1L;

    public IlrObjectNotFoundException(String message) {
        super(message);
    }
}
