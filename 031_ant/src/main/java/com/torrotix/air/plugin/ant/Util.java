package com.torrotix.air.plugin.ant;

import org.apache.tools.ant.BuildException;

/**
 * Static helpers only. The private constructor throws, so not even reflection can create an
 * instance.
 */
final class Util {
	/**
	 * Creates a BuildException with a message generated from the given message and
	 * cause message.
	 */
	public static BuildException newBuildException(String message, Throwable cause) {
		// Appends the cause's message after a colon, e.g. "Error opening plugin file /p.zip"
		// becomes "Error opening plugin file /p.zip: <cause message>". A null cause or null cause
		// message leaves the message as given.
		if (cause != null) {
			final String causeMessage = cause.getMessage();
			if (causeMessage != null) {
				message += ": " + causeMessage;
			}
		}
		return new BuildException(message, cause);
	}

	private Util() {
		throw new UnsupportedOperationException();
	}
}
