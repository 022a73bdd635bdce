/*
 * Identifies one relation to deactivate by owner, application and relation identifiers, with no
 * entity identifier.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.RelationId;

public record DeactivateRelationCommand(OwnerId ownerId, ApplicationId applicationId, RelationId relationId) {}
