/*
 * Ant task that checks its required connection and RuleApp attributes, then runs an extraction and
 * prints the resulting report. Blank baseline attributes count as unset, and at most one of the
 * two baseline options may be given.
 */
package com.torrotix.air.plugin.odm;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Extracts a ruleapp archive from the rule team server.
 * Checks existence of the ruleapp.
 */
public class RuleAppExtractorTask extends Task {

	// server to connect to
	protected String server;
	// DB connection data
	protected String datasource;
	protected String user;
	protected String password;
	// ruleapp name to extract
	protected String ruleapp;
	// baseline to extract
	protected String baseline;
	// baseline to extract from
	protected String fromBaseline;
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRuleapp(String ruleapp) {
		this.ruleapp = ruleapp;
	}

	public void setFromBaseline(String fromBaseline) {
		this.fromBaseline = fromBaseline;
	}

	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	@Override
	public void execute() {
		if(server == null) {
			throw new BuildException("Server URL is required.");
		}
		if(datasource == null) {
			throw new BuildException("Datasource JNDI name is required.");
		}
		if(user == null) {
			throw new BuildException("Administrator user name is required.");
		}
		if(password == null) {
			throw new BuildException("Password for the administrator is required.");
		}
		if(ruleapp == null) {
			throw new BuildException("ruleapp name to deploy is required.");
		}
		// Empty attribute values are treated as unset, so a blank attribute in the build file acts
		// as if it were omitted.
		if(baseline != null && baseline.isEmpty()) baseline = null;
		if(fromBaseline != null && fromBaseline.isEmpty()) fromBaseline = null;
		if(baseline != null && fromBaseline != null) {
			throw new BuildException("Use only one of baseline or fromBaseline option.");
		}

		RuleAppDeployer client = new RuleAppDeployer(server, datasource, user, password);
		try {
			// Example: fromBaseline "B1" calls extract(ruleapp, "B1", true), which requires a
			// deployed baseline of that name. Otherwise the plain baseline, possibly null, is
			// passed with false.
			String result = client.extract(ruleapp, (fromBaseline != null ? fromBaseline : baseline), fromBaseline != null);
			System.out.println(result);
		} catch (Exception e) {
			// The message is printed, then the exception is wrapped so the build fails.
			System.out.println(e.getMessage());
			throw new BuildException(e);
		}
	}
	
}
