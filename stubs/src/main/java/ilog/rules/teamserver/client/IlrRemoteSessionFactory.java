// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.client;

import ilog.rules.teamserver.brm.IlrBaseline;
import ilog.rules.teamserver.brm.IlrRuleApp;
import ilog.rules.teamserver.brm.IlrRuleProject;
import ilog.rules.teamserver.model.IlrConnectException;
import ilog.rules.teamserver.model.IlrSession;
import ilog.rules.teamserver.model.IlrSessionFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Connects to the Decision Center. Its repository is read from the properties file named by the setting
 * ilog.teamserver.data (decisioncenter.properties): datasource=JNDI name, user.LOGIN=PASSWORD,
 * ruleapp.APP.version=MAJOR.MINOR, ruleapp.APP.projects=P1,P2, ruleapp.APP.deployed=BASELINES,
 * project.P.rule.RULE=TEXT (current rules), project.P.baseline.B.rule.RULE=TEXT (rules of baseline B).
 * An unknown datasource or a wrong login is refused.
 */
public class IlrRemoteSessionFactory implements IlrSessionFactory {
    private IlrSession session;

    @Override
    public void connect(String login, String password, String url, String datasource) throws IlrConnectException {
        Properties data = new Properties();
        try {
            // The URL is only checked for syntax and never contacted; the repository, users and
            // datasource come from a local properties file, unlike the real factory, which
            // connects to the Decision Center server at that URL.
            new URL(url).toURI();
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("ilog.teamserver.data", "decisioncenter.properties")))) {
                data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (Exception e) {
            throw new IlrConnectException("Cannot connect to " + url + ": " + e);
        }
        if (!data.getProperty("datasource", "").equals(datasource)) {
            throw new IlrConnectException("Unknown datasource " + datasource + " at " + url);
        }
        if (password == null || !password.equals(data.getProperty("user." + login))) {
            throw new IlrConnectException("Login refused for user " + login);
        }
        Map<String, IlrRuleApp> ruleApps = new LinkedHashMap<String, IlrRuleApp>();
        Map<String, IlrRuleProject> projects = new LinkedHashMap<String, IlrRuleProject>();
        for (String key : new TreeSet<String>(data.stringPropertyNames())) {
            String[] part = key.split("\\.", 6);
            String value = data.getProperty(key);
            if (part[0].equals("ruleapp") && part.length == 3 && part[2].equals("version")) {
                String[] version = value.split("\\.");
                IlrRuleApp ruleApp = new IlrRuleApp(part[1], Integer.parseInt(version[0]), Integer.parseInt(version[1]));
                ruleApp.getProjects().addAll(Arrays.asList(data.getProperty("ruleapp." + part[1] + ".projects", "").split(",")));
                String deployed = data.getProperty("ruleapp." + part[1] + ".deployed", "");
                if (!deployed.isEmpty()) {
                    ruleApp.getDeployedBaselines().addAll(Arrays.asList(deployed.split(",")));
                }
                ruleApps.put(part[1], ruleApp);
            }
            else if (part[0].equals("project") && part.length > 2) {
                IlrRuleProject project = projects.get(part[1]);
                if (project == null) {
                    project = new IlrRuleProject(part[1]);
                    projects.put(part[1], project);
                }
                if (part[2].equals("rule") && part.length == 4) {
                    project.getCurrentBaseline().getRules().put(part[3], value);
                }
                else if (part[2].equals("baseline") && part.length == 6 && part[4].equals("rule")) {
                    IlrBaseline baseline = project.getBaselines().get(part[3]);
                    if (baseline == null) {
                        baseline = new IlrBaseline(part[3], new LinkedHashMap<String, String>());
                        project.getBaselines().put(part[3], baseline);
                    }
                    baseline.getRules().put(part[5], value);
                }
            }
        }
        session = new IlrSession(ruleApps, projects);
    }

    @Override
    public IlrSession getSession() {
        return session;
    }
}
