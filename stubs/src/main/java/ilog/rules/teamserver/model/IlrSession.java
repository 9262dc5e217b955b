// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import ilog.rules.teamserver.brm.IlrBaseline;
import ilog.rules.teamserver.brm.IlrModelElement;
import ilog.rules.teamserver.brm.IlrRuleApp;
import ilog.rules.teamserver.brm.IlrRuleProject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A session on the Decision Center's repository, held in memory: rule apps, the rule projects they pack and the
 * projects' baselines. Archives are jars holding each project's rules as PROJECT/RULE.brl.
 */
public class IlrSession {
    private static final String CURRENT_BASELINE = "main";

    private final Map<String, IlrRuleApp> ruleApps;
    private final Map<String, IlrRuleProject> projects;
    private final IlrModelInfo modelInfo = new IlrModelInfo();
    private String workingBaseline = CURRENT_BASELINE;
    private boolean inUse;

    public IlrSession(Map<String, IlrRuleApp> ruleApps, Map<String, IlrRuleProject> projects) {
        this.ruleApps = ruleApps;
        this.projects = projects;
    }

    public void beginUsage() {
        inUse = true;
    }

    public void endUsage() {
        inUse = false;
    }

    public IlrModelInfo getModelInfo() {
        return modelInfo;
    }

    public IlrElementDetails getElementDetails(IlrElementHandle handle) throws IlrObjectNotFoundException {
        if (!ruleApps.containsValue(handle) && !projects.containsValue(handle)) {
            throw new IlrObjectNotFoundException("No such element: " + handle);
        }
        // In this stub the handle is handed back as its own details, unlike the Decision Center,
        // where a handle only points at an element and its details are loaded from the repository.
        return (IlrElementDetails) handle;
    }

    /** The baseline whose rules later archives take; a project without a baseline of that name gives its current rules. */
    public void setWorkingBaseline(IlrBaseline baseline) {
        workingBaseline = baseline.getName();
    }

    public List<IlrRuleProject> getAccessibleProjects() {
        return new ArrayList<IlrRuleProject>(projects.values());
    }

    /** The rule apps whose features have the criteria's values (other classes have no elements here). */
    public List<IlrElementHandle> findElements(IlrSearchCriteria criteria, int options) throws IlrApplicationException {
        if (!inUse) {
            throw new IlrApplicationException("The session is not in use");
        }
        IlrDefaultSearchCriteria search = (IlrDefaultSearchCriteria) criteria;
        List<IlrElementHandle> found = new ArrayList<IlrElementHandle>();
        if (search.eClass != modelInfo.getBrmPackage().getRuleApp()) {
            return found;
        }
        for (IlrRuleApp ruleApp : ruleApps.values()) {
            boolean matches = true;
            for (int i = 0; i < search.features.size(); i++) {
                EStructuralFeature feature = search.features.get(i);
                matches &= String.valueOf(search.values.get(i)).equals(ruleApp.getPropertyValue(feature.getName()));
            }
            if (matches) {
                found.add(ruleApp);
            }
        }
        return found;
    }

    /**
     * Builds the archive from the working baseline's rules. A rule without text does not parse; a project without
     * rules is warned about. With options 0 a baseline name makes a new baseline of the archived rules in each
     * project and records it as deployed.
     */
    public IlrArchiveOutput generateRuleAppArchive(IlrElementHandle ruleAppHandle, String baseline, int options)
            throws IlrApplicationException {
        IlrRuleApp ruleApp = (IlrRuleApp) getElementDetails(ruleAppHandle);
        List<IlrElementError> parsingErrors = new ArrayList<IlrElementError>();
        List<IlrElementError> checkingErrors = new ArrayList<IlrElementError>();
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("RuleApp-Name", ruleApp.getName());
        attributes.putValue("RuleApp-Version", ruleApp.getMajor() + "." + ruleApp.getMinor());
        attributes.putValue("Baseline", workingBaseline);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (String projectName : ruleApp.getProjects()) {
                Map<String, String> rules = rules(project(projectName));
                if (rules.isEmpty()) {
                    checkingErrors.add(new IlrElementError(IlrElementError.WARNING, "The rule project has no rules",
                            "brm.RuleProject", project(projectName)));
                }
                for (Map.Entry<String, String> rule : rules.entrySet()) {
                    if (rule.getValue().trim().isEmpty()) {
                        parsingErrors.add(new IlrElementError.BRLParsingError("The rule has no text",
                                new IlrModelElement("brm.ActionRule", rule.getKey())));
                        continue;
                    }
                    jar.putNextEntry(new JarEntry(projectName + "/" + rule.getKey() + ".brl"));
                    jar.write(rule.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        catch (IOException e) {
            throw new IlrApplicationException("Cannot write the archive: " + e);
        }
        if (!parsingErrors.isEmpty()) {
            throw new IlrArchiveGenerationException("Rules of " + ruleApp.getName() + " do not parse", parsingErrors);
        }
        if (options == 0 && baseline != null) {
            for (String projectName : ruleApp.getProjects()) {
                IlrRuleProject project = project(projectName);
                project.getBaselines().put(baseline, new IlrBaseline(baseline, new LinkedHashMap<String, String>(rules(project))));
            }
            ruleApp.getDeployedBaselines().add(baseline);
        }
        return new IlrArchiveOutput(bytes.toByteArray(), checkingErrors);
    }

    /** Generates the archive; the stand-in has no rule execution server to send it to and reports what it would send. */
    public IlrArchiveOutput deployRuleAppArchive(IlrElementHandle ruleAppHandle, String res, String resUser,
            String resPassword, String policy, String baseline, int options) throws IlrApplicationException {
        IlrArchiveOutput archive = generateRuleAppArchive(ruleAppHandle, baseline, options);
        // In this stub resPassword is never used, unlike the Decision Center, which logs on to the
        // rule execution server with resUser and resPassword before it deploys.
        archive.setAttribute("deployment_report", new IlrRuleAppDeploymentReport("Archive of "
                + ((IlrRuleApp) ruleAppHandle).getName() + " (" + archive.getBytes().length + " bytes) for " + res
                + " as " + resUser + " with policy " + policy));
        return archive;
    }

    List<IlrBaseline> getDeployedBaselines(IlrElementHandle ruleAppHandle) throws IlrApplicationException {
        IlrRuleApp ruleApp = (IlrRuleApp) getElementDetails(ruleAppHandle);
        List<IlrBaseline> deployed = new ArrayList<IlrBaseline>();
        for (String name : ruleApp.getDeployedBaselines()) {
            for (String projectName : ruleApp.getProjects()) {
                IlrBaseline baseline = project(projectName).getBaselines().get(name);
                if (baseline != null) {
                    deployed.add(baseline);
                    break;
                }
            }
        }
        return deployed;
    }

    private IlrRuleProject project(String name) throws IlrObjectNotFoundException {
        IlrRuleProject project = projects.get(name);
        if (project == null) {
            throw new IlrObjectNotFoundException("No rule project " + name);
        }
        return project;
    }

    private Map<String, String> rules(IlrRuleProject project) {
        IlrBaseline baseline = project.getBaselines().get(workingBaseline);
        return (baseline == null ? project.getCurrentBaseline() : baseline).getRules();
    }
}
