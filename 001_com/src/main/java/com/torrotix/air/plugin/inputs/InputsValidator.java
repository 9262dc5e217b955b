/*
 * Shared emptiness check for step inputs: an empty value throws MissingInputException naming the
 * input, e.g. 'Version Id cannot be empty.'
 */
package com.torrotix.air.plugin.inputs;

public final class InputsValidator
{
    private InputsValidator()
    {

    }

    public static void checkIfEmpty(String inputValue, String inputName)
    {
        if (inputValue.isEmpty())
        {
            throw new MissingInputException(inputName + " cannot be empty.");
        }
    }
}
