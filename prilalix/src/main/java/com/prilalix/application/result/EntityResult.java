/*
 * Pairs an entity definition with the id of the application that owns it.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;

public record EntityResult(ApplicationId applicationId, EntityDefinition entity) {
}
