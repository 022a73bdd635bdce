/*
 * Pairs a rule definition with the id of its application.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;

public record RuleResult(ApplicationId applicationId, RuleDefinition rule) {
}
