/*
 * Identifies the application to validate by owner and application identifiers.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record ValidateApplicationQuery(OwnerId ownerId, ApplicationId applicationId) {}
