// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** An element of the repository with its type ("brm.RuleApp", ...) and properties. */
public interface IlrElementDetails extends IlrElementHandle {
    String getType();

    Object getPropertyValue(String propertyName);
}
