/*
 * Carries an update to one relation found by owner, application and relation identifiers; name,
 * type, required and active may be null.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RelationType;

public record UpdateRelationCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        RelationId relationId,
        String name,
        RelationType type,
        Boolean required,
        Boolean active) {}
