// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** Opens a session on a Decision Center. */
public interface IlrSessionFactory {
    void connect(String login, String password, String url, String datasource) throws IlrConnectException;

    IlrSession getSession();
}
