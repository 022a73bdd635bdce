/*
 * Identifies one enum to deactivate through its owner, application and enum identifiers.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record DeactivateEnumCommand(OwnerId ownerId, ApplicationId applicationId, EnumId enumId) {}
