/*
 * Console logger shared as one lazily created instance: regular messages go to standard output,
 * errors and optional stack traces to standard error, and debug messages appear only when enabled.
 */
package com.ibm.torrotix.zos.jes;

public class Logger {
	boolean debug = false;
	private static Logger logger = null;
	/**
	 * @return the logger
	 */
	public static Logger getDefault() {
		if (logger == null)
			logger = new Logger();
		return logger;
	}

	private Logger() {
		// DEBUG is read once, when the instance is created, and only "true" (in any case) enables
		// debug output.
		if (System.getenv("DEBUG")!=null)
			if (System.getenv("DEBUG").equalsIgnoreCase("true"))
				debug = true;
	}

	public void writeDebug(String info) {
		if (debug)
			System.out.println(info);
	}

	public void writeLog(String info) {
		System.out.println(info);
	}

	public void writeError(String info) {
		System.err.println(info);
	}

	public void writeError(String info, Throwable e) {
		System.err.println(info);
		if (e != null)
			e.printStackTrace(System.err);
	}
}
