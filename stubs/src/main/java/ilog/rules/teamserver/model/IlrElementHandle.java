// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** Points at an element of the repository (here the element itself). */
public interface IlrElementHandle {
}
