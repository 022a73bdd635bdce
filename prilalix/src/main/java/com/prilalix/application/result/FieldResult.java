/*
 * Returns a field definition together with the ids of its application and its entity.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;

public record FieldResult(ApplicationId applicationId, EntityId entityId, FieldDefinition field) {
}
