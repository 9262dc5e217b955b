package com.torrotix.commons.validation;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to hold a collection of validation exception objects.  Any ValidationRule
 * implementation is capable of generating ValidationException objects during their validate(Object)
 * call.  To communicate the result of the validation test to a system, the test implementation
 * class should create an instance of this exception container class and populate it with the
 * exceptions generated.  This container can then be thrown just like any other exception.
 */
public class ValidationExceptionContainer extends Exception {
    /**
     * Exceptions are kept in insertion order, and duplicates are kept.
     */
    List validationExceptionList = new ArrayList();
    /**
     * Add a ValidationException to this container.
     *
     * @param validationException
     *
     */
    public void addException(ValidationException validationException) {
        validationExceptionList.add(validationException);
    }
    /**
     * Returns true if this container holds no validation exception objects.
     *
     */
    public boolean isEmpty() {
        return validationExceptionList.isEmpty();
    }
    public ValidationException[] getValidationExceptionArray() {
        ValidationException[] result = new ValidationException[validationExceptionList.size()];
        return (ValidationException[])validationExceptionList.toArray(result);
    }
    /**
     * This method provides a way of combining several validation exceptions into a "super" container.
     *
     *
     * @param exceptionContainer
     *
     */
    public void addExceptionContainer(ValidationExceptionContainer exceptionContainer) {
        // Copies the other container's entries as they are now, and later additions to it are not
        // seen here. The other container itself is not kept, only its exceptions.
        ValidationException[] exceptionArray = exceptionContainer.getValidationExceptionArray();
        for (int i=0; i<exceptionArray.length; i++) {
            ValidationException exception = exceptionArray[i];
            validationExceptionList.add(exception);
        }
    }
    /**
     * Prints a stack trace representation of this container to System.err.
     *
     */
    public void printStackTrace() {
        this.printStackTrace(new PrintStream(System.err));
    }
    /**
     * Prints a stack trace representation of this container to the specified PrintStream object.
     * @param ps
     *
     */
    public void printStackTrace(PrintStream ps) {
        this.printStackTrace(new PrintWriter(new OutputStreamWriter(ps), true));
    }
    /**
     * Prints a stack trace representation of this container to the specified PrintWriter object.
     * @param pw
     *
     */
    public void printStackTrace(PrintWriter pw) {
        ValidationException[] exceptionArray = getValidationExceptionArray();
        for (int i=0; i<exceptionArray.length; i++) {
            // getMessage is each exception's detail message and prints as "null" when it was built
            // without one. The validation messages follow from that exception's own
            // printStackTrace. This container's own stack trace is never printed.
            pw.println("ValidationException: " + exceptionArray[i].getMessage());
            exceptionArray[i].printStackTrace(pw);
            
        }
    }
}
