/*
 * Identifies one enum value to deactivate, scoped by owner, application and enclosing enum plus
 * the value's own identifier.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record DeactivateEnumValueCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EnumId enumId,
        EnumValueId enumValueId) {}
