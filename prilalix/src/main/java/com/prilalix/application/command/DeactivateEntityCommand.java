/*
 * Identifies one entity to deactivate through its owner, application and entity identifiers.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record DeactivateEntityCommand(OwnerId ownerId, ApplicationId applicationId, EntityId entityId) {}
