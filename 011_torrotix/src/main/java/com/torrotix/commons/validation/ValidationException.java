package com.torrotix.commons.validation;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A class designed to be used by validation rules to pass back validation messages.
 * Validation exceptions may contain several messages. All messages in a validation exception
 * should all have the same underlying cause.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 9149545515493001119L;
	
	/**
	 * Holds this exception's own messages plus a copy of the messages of every exception added
	 * through addValidationException.
	 */
	protected List validationMessageList = new ArrayList();
    /**
     * Holds only exceptions added through addValidationException. isEmpty checks this list, not
     * the message list.
     */
    protected List validationExceptionList = new ArrayList();
    protected boolean isWarning = false;
    protected ValidationRule rule = null;
    protected Object targetOwner = null;
    protected Object targetId = null;

    /**
    * Constructs a new <code>ValidationException</code>
    */
    public ValidationException() {
        super();
    }

    /**
    * Constructs a new <code>ValidationException</code> with
    * the supplied <code>String</code> as its first validation message
    */
    public ValidationException(String firstMessage) {
        validationMessageList.add(firstMessage);
    }

    /**
     * Constructs a new <code>ValidationException</code>.
     */
     public ValidationException(ValidationRule rule, Object targetOwner, Object targetId) {
        super();
        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        // rule must not be null, because isWarning is called on it. The flag is copied once, so a
        // later setWarning on the rule does not change this exception.
        this.isWarning = rule.isWarning();
     }

     /**
     * Constructs a new <code>ValidationException</code> with
     * the supplied <code>String</code> as a detail message
     */
     public ValidationException(ValidationRule rule, Object targetOwner, Object targetId, String message) {
        super(message);
        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        this.isWarning = rule.isWarning();
     }

     public boolean isWarning() {
     	return isWarning;
     }

     public void setWarning(boolean isWarning) {
     	this.isWarning = isWarning;
     }

     public ValidationRule getValidationRule() {
     	return rule;
     }

     public void setValidationRule(ValidationRule rule) {
     	this.rule = rule;
     }

     public Object getTargetOwner() {
     	return targetOwner;
     }

     public void setTargetOwner(Object targetOwner) {
     	this.targetOwner = targetOwner;
     }

     public Object getTargetId() {
     	return targetId;
     }

     public void setTargetId(Object targetId) {
     	this.targetId = targetId;
     }

     public void addMessage(String message) {
        validationMessageList.add(message);
     }

     /**
      * An exception that holds messages but no nested exceptions still reports empty.
      * ValidationRules relies on this and throws its collector only when at least one rule threw.
      */
     public boolean isEmpty() {
        return validationExceptionList.isEmpty();
     }

     public ValidationException[] getValidationExceptionArray() {
     	ValidationException[] array = new ValidationException[validationExceptionList.size()];
     	return (ValidationException[])validationExceptionList.toArray(array);
     }

     public String[] getValidationMessageArray() {
        String[] result = new String[validationMessageList.size()];
        return (String[])validationMessageList.toArray(result);
     }

     /**
      * Messages are copied when this is called, so messages added to the nested exception
      * afterwards do not appear here. The nested exception already holds its own flattened
      * messages, so any nesting depth ends up in one list.
      */
     public void addValidationException(ValidationException exception) {
        validationExceptionList.add(exception);
        //put all exception remarks into one list
        String[] messageArray = exception.getValidationMessageArray();
        for (int i=0; i<messageArray.length; i++) {
            String message = messageArray[i];
            validationMessageList.add(message);
        }
     }

     /**
     * Prints the validation messages and then the stack trace
     * of this exception to <code>System.err</code>.
     */
     public void printStackTrace() {
        this.printStackTrace(new PrintStream(System.err));
     }

     /**
     * Prints the validation messages and then the stack trace
     * of this exception to the supplied <code>PrintStream</code>.
     * @param ps PrintStream to use for output
     */
    public void printStackTrace(PrintStream ps) {
        // autoFlush true makes each println reach the stream immediately.
        this.printStackTrace(new PrintWriter(new OutputStreamWriter(ps), true));
    }

    /**
     * Prints each validation message, prefixed by "ValidationException message: ",
     * and then the stack trace of this exception to the supplied <code>PrintWriter</code>.
     * @param pw PrintWriter to use for output
     */
	public void printStackTrace(PrintWriter pw) {
        String[] messageArray = getValidationMessageArray();
        for (int i=0; i<messageArray.length; i++) {
            pw.println("ValidationException message: " + messageArray[i]);
        }

        // The validation messages are always printed before the stack trace.
        super.printStackTrace(pw);
	}

    /**
     * Returns a string describing the rule, target and warning state of this exception
     * @return string description
     */
     public String toString() {
        String str =
            "ValidationException {\n" +
            "validationRule:\t"  + this.rule  + "\n" +
            "targetOwner:\t\t"  + this.targetOwner + "\n" +
            "targetId:\t\t\t"   + this.targetId  + "\n" +
            "isWarning:\t\t\t"  + this.isWarning + "\n" +
            "}\n";
        return str;
    }
}
