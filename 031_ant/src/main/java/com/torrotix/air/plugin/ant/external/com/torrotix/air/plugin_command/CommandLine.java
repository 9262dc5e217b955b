/*
 * Pairs a program path with its arguments and turns them into the string array used to run the
 * command. The path's separators are converted to the platform's form when the object is built.
 * getExecuteCommand puts the program first, then each trimmed argument value in order, leaving out
 * blank values and the text "null".
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.ant.external.org.apache.commons.io.FilenameUtils;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.StringUtils;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.builder.EqualsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {

    private String program;
    private List<Arg> args;


    public CommandLine(String program, List<Arg> args) {
        this.program = FilenameUtils.separatorsToSystem(program);
        this.args = args;
    }


    public String[] getExecuteCommand() {
        List<String> argList = new ArrayList<String>(args.size() + 1);
        argList.add(0, program);
        int index = 1;
        for (Arg arg : args) {
            String trimmedValue = arg.getValue().trim();
            // Example: argument values " -v ", "" and "null" give [program, "-v"].
            if (!(trimmedValue.equals("null") || trimmedValue.equals(""))) {
                argList.add(index, trimmedValue);
                index++;
            }
        }
        return argList.toArray(new String[0]);
    }


    public String getProgram() {
        return program;
    }

    public List<Arg> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Each Arg prints through its own toString, so this reads like "prog Arg(x, VALUE)".
        return program + " " + StringUtils.join(args, " ");
    }


    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
