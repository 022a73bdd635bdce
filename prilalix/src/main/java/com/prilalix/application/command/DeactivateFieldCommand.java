/*
 * Identifies one field to deactivate, scoped by owner, application and enclosing entity plus the
 * field identifier.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record DeactivateFieldCommand(OwnerId ownerId, ApplicationId applicationId, EntityId entityId, FieldId fieldId) {}
