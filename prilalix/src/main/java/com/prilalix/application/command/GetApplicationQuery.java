/*
 * Identifies one application to fetch by owner and application identifiers.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record GetApplicationQuery(OwnerId ownerId, ApplicationId applicationId) {}
