/*
 * Carries an enum update by owner, application and enum identifiers; name, description and the
 * boxed active flag may be null.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record UpdateEnumCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EnumId enumId,
        String name,
        String description,
        Boolean active) {}
