// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** What findElements looks for. */
public interface IlrSearchCriteria {
}
