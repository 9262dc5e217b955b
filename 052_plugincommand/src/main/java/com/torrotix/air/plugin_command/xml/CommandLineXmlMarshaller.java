/*
 * Reads a command element of a step type into a CommandLine: the program attribute plus one Arg
 * for each arg child, in document order. It then sets that CommandLine on the Command at the top
 * of the marshalling context, so the step-type marshaller must already have pushed that Command.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.Arg.ArgType;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;
import com.torrotix.commons.xml.marshall.XmlMarshallerBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The &lt;command program="..."&gt; of a step type with its &lt;arg value|file|path="..."/&gt;
 * children, set as the CommandLine of the Command on the context.
 */
public class CommandLineXmlMarshaller extends XmlMarshallerBase {
    public static final String COMMAND_ELEMENT = "command";
    public static final String PROGRAM_ATTRIBUTE = "program";
    public static final String ARG_ELEMENT = "arg";
    public static final String FILE_ATTRIBUTE = "file";
    public static final String PATH_ATTRIBUTE = "path";
    public static final String VALUE_ATTRIBUTE = "value";

    public CommandLineXmlMarshaller() {
        super(COMMAND_ELEMENT);
    }

    @Override
    public void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException {
        // Args are collected in document order before the CommandLine is built.
        List<Arg> args = new ArrayList<Arg>();
        for (Element argElement : DOMUtils.getChildElementArray(element, ARG_ELEMENT)) {
            // Attributes are checked in the order file, path, value: an arg with both file="a" and
            // value="b" becomes a FILE arg "a", and its value is ignored.
            if (argElement.hasAttribute(FILE_ATTRIBUTE)) {
                args.add(new Arg(argElement.getAttribute(FILE_ATTRIBUTE), ArgType.FILE));
            }
            else if (argElement.hasAttribute(PATH_ATTRIBUTE)) {
                args.add(new Arg(argElement.getAttribute(PATH_ATTRIBUTE), ArgType.PATH));
            }
            else {
                // Reached when neither file nor path is present; a missing value attribute yields
                // the DOM's result for an absent attribute, taken as a VALUE arg.
                args.add(new Arg(argElement.getAttribute(VALUE_ATTRIBUTE), ArgType.VALUE));
            }
        }
        // Expects a Command on top of the context; any other object there fails this cast with
        // ClassCastException.
        Command command = (Command) context.peek();
        command.setCommand(new CommandLine(DOMUtils.getAttribute(element, PROGRAM_ATTRIBUTE), args));
    }
}
