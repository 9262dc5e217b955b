// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

public class IlrApplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public IlrApplicationException(String message) {
        super(message);
    }
}
