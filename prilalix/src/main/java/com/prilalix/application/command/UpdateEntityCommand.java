/*
 * Carries an entity update by identifiers; the name, description and boxed crudEnabled and active
 * flags may each be null.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record UpdateEntityCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EntityId entityId,
        String name,
        String description,
        Boolean crudEnabled,
        Boolean active) {}
