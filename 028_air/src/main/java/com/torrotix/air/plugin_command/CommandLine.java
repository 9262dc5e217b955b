package com.torrotix.air.plugin_command;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a command line and argument list.
 */
public class CommandLine {

    private String program;

    private List<Arg> args;

    /**
     * Constructor.
     * @param program
     * @param args
     */
    public CommandLine(String program, List<Arg> args) {
        // Separators become the platform's own, so "bin/run" becomes "bin\run" on Windows.
        this.program = FilenameUtils.separatorsToSystem(program);
        this.args = args;
    }

    /**
     * Gets the command line properly formatted for use in a call to Runtime.exe,
     * or ProcessBuilder.
     * @return the command line properly formatted for use in a call to Runtime.exe,
     * or ProcessBuilder.
     */
    // get the command line properly formatted for use as a call to Runtime.exe or
    // ProcessBuilder
    public String[] getExecuteCommand() {
        // using a List instead of an array so we can cleanly construct the commands
        // without null elements
        List<String> argList = new ArrayList<String>(args.size() + 1);
        argList.add(0, program);

        int index = 1;
        for (Arg a : args) {
            // Arg values must not be null. Values that are blank or the literal "null" after
            // trimming are dropped. For example, program "p" with args " a ", "" and "null" gives
            // ["p", "a"].
            String trimmed = a.getValue().trim();
            if (!trimmed.equals("null") && !trimmed.equals("")) {
                argList.add(index, trimmed);
                index++;
            }
        }

        return argList.toArray(new String[0]);
    }

    /**
     * Gets the command's program location.
     * @return the command's program location.
     */
    public String getProgram() {
        return program;
    }

    /**
     * Gets the list of command args.
     * @return the list of command args.
     */
    public List<Arg> getArgs() {
        // Returns the list passed to the constructor, which is not copied.
        return args;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString() {
		// Unlike getExecuteCommand, this shows every arg unfiltered, in the form Arg(value, TYPE).
		return program + " " + StringUtils.join(args, " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object o) {
		return EqualsBuilder.reflectionEquals(this, o);
	}
}
