// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.brm;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;

/** The repository's element classes and features that searches name. */
public class IlrBrmPackage {
    private final EClass ruleApp = EcoreFactory.eINSTANCE.createEClass();
    private final EAttribute modelElementName = EcoreFactory.eINSTANCE.createEAttribute();

    public IlrBrmPackage() {
        ruleApp.setName("RuleApp");
        modelElementName.setName("name");
    }

    public EClass getRuleApp() {
        return ruleApp;
    }

    public EAttribute getModelElement_Name() {
        return modelElementName;
    }
}
