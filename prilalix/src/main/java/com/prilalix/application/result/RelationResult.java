/*
 * Pairs a relation definition with the id of its application.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;

public record RelationResult(ApplicationId applicationId, RelationDefinition relation) {
}
