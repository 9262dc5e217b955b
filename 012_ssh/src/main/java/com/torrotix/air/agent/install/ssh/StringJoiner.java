/*
 * Builds a path-like string without a doubled or missing separator at each join. It inserts one
 * when neither side has it and strips the incoming one when both do.
 */
package com.torrotix.air.agent.install.ssh;

public class StringJoiner {
    private final String joinString;
    private final StringBuilder sb;

    public StringJoiner(String joinString) {
        this.sb = new StringBuilder();
        this.joinString = joinString;
    }

    public StringJoiner append(String s) {
        if(!isEmpty()) {
            // Checked only once something is present, so the first piece is taken as is; /tmp/
            // then /x gives /tmp/x, and /tmp then x gives /tmp/x.
            boolean existingEndsWithSeparator = toString().endsWith(joinString);
            boolean appendStartsWithSeparator = s.startsWith(joinString);
            if(existingEndsWithSeparator && appendStartsWithSeparator) {
                s = s.substring(joinString.length());
            } 
            else if(!existingEndsWithSeparator && !appendStartsWithSeparator) {
                sb.append(joinString);
            }
        }
        sb.append(s);
        return this;
    }

    public boolean isEmpty() {
        return sb.length() == 0;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
