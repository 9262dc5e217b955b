// Stand-in for the Decision Center API of the rule server (a library that cannot be had): only the members RuleAppDeployer calls.
package ilog.rules.teamserver.model;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/** Elements of a class whose features have the given values. */
public class IlrDefaultSearchCriteria implements IlrSearchCriteria {
    final EClass eClass;
    final List<? extends EStructuralFeature> features;
    final List<?> values;

    public IlrDefaultSearchCriteria(EClass eClass, List<? extends EStructuralFeature> features, List<?> values) {
        this.eClass = eClass;
        this.features = features;
        this.values = values;
    }
}
