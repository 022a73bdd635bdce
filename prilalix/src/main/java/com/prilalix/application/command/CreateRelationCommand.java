/*
 * Holds the owner, application, source and target entity identifiers, relation name, relation type
 * and a required flag for linking two entities.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.RelationType;

public record CreateRelationCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EntityId sourceEntityId,
        EntityId targetEntityId,
        String name,
        RelationType type,
        boolean required) {}
