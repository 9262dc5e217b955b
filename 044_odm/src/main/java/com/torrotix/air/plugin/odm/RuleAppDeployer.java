/*
 * Connects to a rules repository server through a remote session, finds a RuleApp by exact name,
 * and either writes its generated archive to a jar file in the working directory or deploys it to
 * an execution server URL under a chosen update policy. Both extract and deploy call init first,
 * which opens the session and caches the model package that findRuleAppHandle needs for its
 * search. Each of them ends session usage in a finally block. When the boolean flag is set, a
 * deployed baseline with the given name must exist and becomes the working baseline before the
 * archive is produced. Checking and parsing errors are turned into text lines by treatErrors and
 * added to the returned report string.
 */
package com.torrotix.air.plugin.odm;

import ilog.rules.teamserver.brm.IlrBaseline;
import ilog.rules.teamserver.brm.IlrBrmPackage;
import ilog.rules.teamserver.brm.IlrModelElement;
import ilog.rules.teamserver.brm.IlrRuleApp;
import ilog.rules.teamserver.brm.IlrRuleProject;
import ilog.rules.teamserver.client.IlrRemoteSessionFactory;
import ilog.rules.teamserver.model.IlrApplicationException;
import ilog.rules.teamserver.model.IlrArchiveGenerationException;
import ilog.rules.teamserver.model.IlrArchiveOutput;
import ilog.rules.teamserver.model.IlrConnectException;
import ilog.rules.teamserver.model.IlrDefaultSearchCriteria;
import ilog.rules.teamserver.model.IlrElementError;
import ilog.rules.teamserver.model.IlrElementHandle;
import ilog.rules.teamserver.model.IlrObjectNotFoundException;
import ilog.rules.teamserver.model.IlrRuleAppDeploymentReport;
import ilog.rules.teamserver.model.IlrSearchCriteria;
import ilog.rules.teamserver.model.IlrSession;
import ilog.rules.teamserver.model.IlrSessionFactory;
import ilog.rules.teamserver.model.IlrSessionHelper;
import ilog.rules.teamserver.model.permissions.IlrPermissionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;

/**
 * Extracts a RuleApp archive, or deploys a RuleApp to a RES with a specified
 * baseline and a specific deployment policy.
 */
public class RuleAppDeployer {

    /**
     * Connection settings are kept from the constructor and reused by init each time a public
     * operation runs.
     */
    private String serverUrl;
    private String datasource;
    private String login;
    private String password;
    /**
     * Set by init and shared by every helper; extract and deploy end its usage in their finally
     * blocks.
     */
    private IlrSession session;
    /**
     * Metamodel used by findRuleAppHandle to build its name search; it stays null until init has
     * run.
     */
    private IlrBrmPackage brmPackage;

	/**
     * Main entry point. Parse the arguments.
     * 
     * @param args
     *            arguments for the command
     * @throws IlrApplicationException
     * @throws IlrConnectException
     */
    public static void main(String[] args) throws IlrConnectException,
            IlrApplicationException, IOException {

    	// Arguments 0 to 3 are connection settings, and testExtract reads index 4 too, so at least
    	// five arguments are required.
    	String serverUrl = args[0];
    	String datasource = args[1];
    	String login = args[2];
    	String password = args[3];
    	RuleAppDeployer deployer = new RuleAppDeployer(serverUrl, datasource, login, password); 

    	deployer.testExtract(deployer, args);
    }

	protected void testExtract(RuleAppDeployer deployer, String[] args) throws IlrApplicationException, IlrConnectException, IOException {
		String ruleappName = args[4];
    	String baseline = null;
    	String mode = "create";
    	// Only a mode equal to "from", ignoring case, passes true to extract; the default "create"
    	// or any other word passes false. Example: "... Pricing from B1" calls extract("Pricing",
    	// "B1", true).
    	if (args.length > 5) mode = args[5];
    	if (args.length > 6) baseline = args[6];
    	System.out.println(deployer.extract(ruleappName, baseline, mode.equalsIgnoreCase("from")));
	}

	/**
	 * Needs at least nine arguments; a tenth equal to "redeploy" makes deploy use the deployed
	 * baseline named by the eleventh.
	 */
	protected void testDeploy(RuleAppDeployer deployer, String[] args) throws IlrConnectException, IlrApplicationException {
    	String ruleappName = args[4];
    	String resURL = args[5];
    	String resUser = args[6];
    	String resPassword = args[7];
    	String policy = args[8];
    	String mode = "deploy";
    	String baseline = null;
    	if(args.length > 9) mode = args[9];
    	if(args.length > 10) baseline = args[10];

    	deployer.deploy(ruleappName, baseline, resURL, resUser, resPassword, policy, mode.equalsIgnoreCase("redeploy"));
	}

    
    public RuleAppDeployer(String serverUrl, String datasource, String login, String password) {
        this.serverUrl = serverUrl;
        this.datasource = datasource;
        this.login = login;
        this.password = password;
    }
    
    /**
     * Must run before findRuleAppHandle or any session call. The beginUsage here is matched by
     * endUsage in the callers' finally blocks.
     */
    private void init() throws IlrConnectException, IlrObjectNotFoundException, IlrPermissionException {
        IlrSessionFactory factory = new IlrRemoteSessionFactory();
        factory.connect(login, password, serverUrl, datasource);
        session = factory.getSession();
        session.beginUsage();
        brmPackage = session.getModelInfo().getBrmPackage();
    }

    /**
     * Returns a text report. A missing RuleApp, or a missing deployed baseline when the flag is
     * set, ends the call with IllegalArgumentException after the session usage is ended.
     */
    public String extract(String ruleappName, String baseline, boolean redeploy)
            throws IlrApplicationException, IlrConnectException, IOException {

    	String result = "";
    	
        try {
        	init();
        	// check ruleapp exists
        	IlrElementHandle ruleapp = findRuleAppHandle(ruleappName);
        	if (ruleapp == null) {
        		// The result text is filled in first so the exception message repeats it.
        		result = "Unable to find ruleapp " + ruleappName + ".";
                throw new IllegalArgumentException(result);
        	}
        	IlrRuleApp ruleAppDetail = (IlrRuleApp)session.getElementDetails(ruleapp);
        	// Major and minor versions become part of the output file name.
        	int ruleappMajorVersion = ruleAppDetail.getMajor();
			int ruleappMinorVersion = ruleAppDetail.getMinor();

			// check setting the baseline
            if(redeploy) {
            	IlrBaseline baselineDeploy = null;
                List<IlrBaseline> baselines = IlrSessionHelper.getDeployedBaselines(session, ruleapp);
                // Every deployed baseline is scanned, so the last one with a matching name wins. A
                // null baseline name never matches, so it always leads to the exception below.
                for(IlrBaseline ilrBaseline: baselines) {
                	if(ilrBaseline.getName().equals(baseline)) {
                		baselineDeploy = ilrBaseline;
                	}
                }
                if (baselineDeploy == null) {
            		result = "Unable to find baseline " + baseline + ".";
                    throw new IllegalArgumentException(result);
                }
                session.setWorkingBaseline(baselineDeploy);
            }

            try {
                // The baseline name and a flag of 1 or 0, taken from the boolean, are passed
                // straight to archive generation.
                IlrArchiveOutput archive = session.generateRuleAppArchive(ruleapp, baseline, redeploy ? 1 : 0);
                List<IlrElementError> errors = archive.getCheckingErrors();
				if (!errors.isEmpty()) {
					// Checking errors are reported ahead of the file name, but they do not stop
					// the archive from being written.
					result += treatErrors(errors);
                }
				byte[] archiveBytes = archive.getBytes();
				if (archiveBytes != null && archiveBytes.length != 0) {
					Date today = new Date();
					int index = 1;
					// Without a baseline the name ends in the current date as year, month, day.
					// With one it ends in the baseline name, for example "Pricing-1.2-B1.jar" for
					// version 1.2.
					String archiveName  = (baseline == null ? 
							String.format("%s-%d.%d-%tY%tm%td.jar", ruleappName, ruleappMajorVersion, ruleappMinorVersion, today, today, today) : 
							String.format("%s-%d.%d-%s.jar", ruleappName, ruleappMajorVersion, ruleappMinorVersion, baseline));
					// Existing files are never overwritten. Each clash retries with a growing
					// counter, giving "Pricing-1.2-B1(1).jar", then "(2)", and so on, relative to
					// the working directory.
					while(new File(archiveName).exists()) {
						archiveName  = (baseline == null ? 
								String.format("%s-%d.%d-%tY%tm%td(%d).jar", ruleappName, ruleappMajorVersion, ruleappMinorVersion, today, today, today, index++) : 
								String.format("%s-%d.%d-%s(%d).jar", ruleappName, ruleappMajorVersion, ruleappMinorVersion, baseline, index++));
					}
					FileOutputStream fo = new FileOutputStream(archiveName);
					try {
						fo.write(archiveBytes);
						fo.flush();
					} finally {
						// Closing in finally releases the file even when the write fails.
						fo.close();
					}
					result += archiveName + " created";
            	} else {
            		result += "No archive generated";
            	}
            } catch (IlrArchiveGenerationException e) {
            	result += " Unable to generate ruleapp:\n";
                result += treatErrors(e.getParsingErrors());
            }			
        }
        finally {
            // Guards the case where init failed before a session was obtained.
            if (session != null) {
                session.endUsage();
            }
        }
        return result;
    }

	/**
	 * Produces one line per error as "[SEVERITY] name(type): message". The type is taken from a
	 * String argument starting with "brm." minus that prefix, and the name from a model element
	 * argument, with later arguments overwriting earlier ones. Example: arguments "brm.ActionRule"
	 * and an element named "check" give "[ERROR] check(ActionRule): ..." for an error-level entry.
	 */
	private String treatErrors(List<IlrElementError> parsingErrors) {
		String result = "";
		for (IlrElementError error : parsingErrors) {
		    String sev = IlrElementError.severityToString(error.getSeverity());
		    String type = "";
		    String name = "";
		    String msg = IlrElementError.errorAsString(error, session);
		    for (Object object: error.getArgs()) {
		    	if (object instanceof String) {
		    		if(((String)object).startsWith("brm.")) type = ((String)object).substring(4);
		    	} else if(object instanceof IlrModelElement) {
		    		name = ((IlrModelElement)object).getName(); 
		    	}
		    }
		    // For BRL parsing errors, the element that failed to parse supplies both the type and
		    // the name, replacing whatever the arguments gave.
		    if((Object)error instanceof IlrElementError.BRLParsingError) {
		    	IlrElementError.BRLParsingError brlError = (IlrElementError.BRLParsingError)(Object)error;
		    	type = brlError.getElement().getType().substring(4);
		    	name = (String)brlError.getElement().getPropertyValue("name");
		    }
		    result += String.format("[%s] %s(%s): %s\n", sev.toUpperCase(), name, type, msg);
		}
		return result;
	}
    

    /**
     * Steps run in a fixed order: the server is probed, the policy is mapped, the RuleApp is
     * found, the working baseline is set, and then the archive is deployed. Each failed check
     * throws IllegalArgumentException after session usage is ended.
     */
    public String deploy(String ruleappName, String baseline, String res, String resUser, String resPassword, String policy, boolean redeploy)
            throws IlrConnectException, IlrApplicationException {
    	String policy_term;
    	String result = "";
        try {
            init();

    		// The server is probed before any repository lookup, so an unreachable URL fails fast.
    		if (!checkRES(res)) {
        		result = "Unable to open RES at " + res;
                throw new IllegalArgumentException(result);
    		}
    		// Maps each accepted policy name, matched exactly and case-sensitively, to the key
    		// string the deploy call expects. Any other name is rejected with the list of valid
    		// choices.
    		if (policy.equals("REPLACE_RULEAPP")) {
    			policy_term = "replace_ruleApp_key";
    		} else if (policy.equals("REPLACE_RULESET")) {
    			policy_term = "replace_ruleset_key";
    		} else if (policy.equals("MINOR_RULESET")) {
    			policy_term = "increment_minor_ruleset_key";
    		} else if (policy.equals("MAJOR_RULESET")) {
    			policy_term = "increment_major_ruleset_key";
    		} else if (policy.equals("MINOR_RULEAPP")) {
    			policy_term = "increment_minor_key";
    		} else if (policy.equals("MAJOR_RULEAPP")) {
    			policy_term = "increment_major_key";
    		} else {
        		result = "Update policy " + policy + " undefined . Use one of REPLACE_RULESET, REPLACE_RULEAPP, MINOR_RULESET, MAJOR_RULESET, MINOR_RULEAPP, MAJOR_RULEAPP";
                throw new IllegalArgumentException(result);
    		}

        	IlrElementHandle ruleapp = findRuleAppHandle(ruleappName);
        	if (ruleapp == null) {
        		result = "Unable to find ruleapp " + ruleappName + ".";
                throw new IllegalArgumentException(result);
        	}
            if(redeploy) {
            	IlrBaseline baselineDeploy = null;
                List<IlrBaseline> baselines = IlrSessionHelper.getDeployedBaselines(session, ruleapp);
                for(IlrBaseline ilrBaseline: baselines) {
                	if(ilrBaseline.getName().equals(baseline)) {
                		baselineDeploy = ilrBaseline;
                	}
                }
                if(baselineDeploy == null) {
            		result = "Unable to find baseline " + baseline + ".";
                    throw new IllegalArgumentException(result);
                }
                session.setWorkingBaseline(baselineDeploy);
            } else {
                // Without the flag, the current baseline of the first accessible project is used,
                // so at least one accessible project is required.
                session.setWorkingBaseline(((IlrRuleProject) session.getAccessibleProjects().get(0)).getCurrentBaseline());
            }

            try {
                IlrArchiveOutput archive = session.deployRuleAppArchive(ruleapp, res, resUser, resPassword, policy_term, baseline, redeploy ? 1 : 0);
                IlrRuleAppDeploymentReport report = 
                        (IlrRuleAppDeploymentReport) archive.getAttribute("deployment_report");
                List<IlrElementError> errors = archive.getCheckingErrors();
				if (!errors.isEmpty()) {
					result += treatErrors(errors);
                }
				result += report.toString();
            } catch(IlrArchiveGenerationException e) {
            	// On generation failure the result is replaced instead of extended, so only the
            	// parsing errors are returned.
            	result = " Unable to generate ruleapp:\n";
                result += treatErrors(e.getParsingErrors());
            }

        }
        finally {
            if (session != null) {
                session.endUsage();
            }
        }
        return result;
    }

	/**
	 * Returns true only for an HTTP 200 response. A redirect, any other status, a malformed URL or
	 * an I/O failure gives false, and any exception is printed first.
	 */
	protected boolean checkRES(String url) {
		boolean state = false;
		HttpURLConnection conn = null;
		try {
			URL res = new URL(url);
			conn = (HttpURLConnection) res.openConnection();
			state = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			state = false;
		} finally {
			if(conn != null) conn.disconnect();
		}
		return state;
	}


	/**
	 * Searches RuleApp elements whose name attribute equals the given name. A handle is returned
	 * only when exactly one element matches; no match, several matches or a repository exception
	 * yields null.
	 */
	protected IlrElementHandle findRuleAppHandle(String ruleAppName) {
		try {
			
			IlrElementHandle ruleAppHandle = null;
			EClass ruleAppClass = brmPackage.getRuleApp();
			// Feature and value lists are paired by position, so the name attribute lines up with
			// the searched name.
			List<EAttribute> features = new ArrayList<EAttribute>(1);
			List<Object> values = new ArrayList<Object>(1);
			features.add(brmPackage.getModelElement_Name());
	
			values.add(ruleAppName);
			IlrSearchCriteria findRuleAppQuery = new IlrDefaultSearchCriteria(ruleAppClass, features, values);
			List<?> ruleAppLst= session.findElements(findRuleAppQuery, 0);
			// the ruleapp is only used when the name matches exactly one element
			if (ruleAppLst.size() == 1) {
				ruleAppHandle = (IlrElementHandle) ruleAppLst.get(0);
			}
			return ruleAppHandle;
		} catch (IlrApplicationException e) {
			e.printStackTrace();
		}
		return null;
	}
}
