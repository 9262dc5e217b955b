/*
 * Validates the inputs, then hands each non-blank line of the commands input, trimmed, to a single
 * helper, one at a time, and reads that run's results back from the helper. For each command it
 * prints the output text, the operations log when asked, and the return and reason codes for ISPF
 * only.
 */
package com.torrotix.air.plugin.command.tso.ispf;

import com.ibm.urbancode.zos.common.util.Console;
import com.torrotix.air.plugin.inputs.MissingInputException;

import java.util.Objects;
import java.util.Properties;

/**
 * Runs the TSO or ISPF commands of the input through the ISPF gateway, one a line, and prints what each gives back;
 * returns the highest return code, stopping at the first failing command when stopOnFail is set.
 */
public class TsoIspfCommands {

    private final Properties inputProperties;

    public TsoIspfCommands(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() throws Exception {
        TsoIspfInputs inputs;
        try {
            inputs = TsoIspfInputs.getValidatedInputs(inputProperties);
        } catch (MissingInputException exception) {
            System.out.println(" [Error] " + exception.getMessage());
            return 1;
        }
        TsoIspfHelper helper = new TsoIspfHelper(inputs);
        int highestReturnCode = 0;
        // \R splits on any line break, so CRLF and LF input give the same commands.
        for (String command : inputs.getCommands().split("\\R")) {
            if (command.trim().isEmpty()) {
                continue;
            }
            Console.printActionTitle("Running " + helper.getServiceType() + " command: " + command.trim());
            helper.runCommand(command.trim());
            // A null output prints as an empty string.
            Console.printProcessOutput(Objects.toString(helper.getOutputText(), ""));
            if (inputs.isShowLogSet()) {
                Console.printActionTitle("Operations log:");
                Console.printProcessOutput(Objects.toString(helper.getOperationsLog(), ""));
            }
            if (helper.isServiceTypeIspf()) {
                Console.printActionTitle("Return code: " + helper.getReturnCode());
                Console.printProcessOutput(helper.getReasonCode());
            }
            // The result is the highest over all commands run: codes 0, 8, 4 give 8. A TSO
            // command's code counts here even though it is not printed.
            highestReturnCode = Math.max(highestReturnCode, helper.getReturnCode());
            // Any positive code ends the loop when stopOnFail is set; commands already run keep
            // their effects.
            if (helper.getReturnCode() > 0 && inputs.isStopOnFailSet()) {
                System.out.println(" [Error] Command failed, the remaining commands are not run.");
                break;
            }
        }
        return highestReturnCode;
    }
}
