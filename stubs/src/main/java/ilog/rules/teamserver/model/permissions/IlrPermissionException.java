// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model.permissions;

public class IlrPermissionException extends ilog.rules.teamserver.model.IlrApplicationException {
    private static final long serialVersionUID = 1L;

    public IlrPermissionException(String message) {
        super(message);
    }
}
