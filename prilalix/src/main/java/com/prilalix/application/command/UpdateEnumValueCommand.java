/*
 * Carries an update to one enum value, located by owner, application, enum and value identifiers;
 * code, label, position and active may be null.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record UpdateEnumValueCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EnumId enumId,
        EnumValueId enumValueId,
        String code,
        String label,
        Integer position,
        Boolean active) {}
