package com.torrotix.commons.validation;

/**
 * Picks the value a rule checks out of the object being validated.
 */
public interface ValidationRuleTargetResolver {

    /** What the value is taken from (e.g. a field name), for messages. */
    Object getTargetId();

    Object resolveTarget(Object obj);
}
