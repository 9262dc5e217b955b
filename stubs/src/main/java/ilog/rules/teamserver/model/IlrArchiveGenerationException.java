// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import java.util.List;

/** The archive could not be generated: the rules that do not parse. */
public class IlrArchiveGenerationException extends IlrApplicationException {
    private static final long serialVersionUID = 1L;
    private final List<IlrElementError> parsingErrors;

    public IlrArchiveGenerationException(String message, List<IlrElementError> parsingErrors) {
        super(message);
        this.parsingErrors = parsingErrors;
    }

    public List<IlrElementError> getParsingErrors() {
        return parsingErrors;
    }
}
