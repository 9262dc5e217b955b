// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

/** A problem found in an element: its severity, message and arguments (type names, elements). */
public class IlrElementError {
    public static final int ERROR = 0;
    public static final int WARNING = 1;

    private final int severity;
    private final String message;
    private final Object[] args;

    public IlrElementError(int severity, String message, Object... args) {
        this.severity = severity;
        this.message = message;
        this.args = args;
    }

    public static String severityToString(int severity) {
        return severity == ERROR ? "error" : "warning";
    }

    public static String errorAsString(IlrElementError error, IlrSession session) {
        return error.message;
    }

    public int getSeverity() {
        return severity;
    }

    public Object[] getArgs() {
        return args;
    }

    /** A rule whose text does not parse. */
    public static class BRLParsingError extends IlrElementError {
        private final IlrElementDetails element;

        public BRLParsingError(String message, IlrElementDetails element) {
            super(ERROR, message, element.getType(), element);
            this.element = element;
        }

        public IlrElementDetails getElement() {
            return element;
        }
    }
}
