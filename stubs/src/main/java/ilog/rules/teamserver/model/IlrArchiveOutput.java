// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A generated RuleApp archive with the problems found while checking it. */
public class IlrArchiveOutput {
    private final byte[] bytes;
    private final List<IlrElementError> checkingErrors;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public IlrArchiveOutput(byte[] bytes, List<IlrElementError> checkingErrors) {
        this.bytes = bytes;
        this.checkingErrors = checkingErrors;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public List<IlrElementError> getCheckingErrors() {
        return checkingErrors;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
