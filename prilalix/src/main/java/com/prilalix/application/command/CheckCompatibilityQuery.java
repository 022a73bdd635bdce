/*
 * Holds just the owner and application identifiers for a compatibility check.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record CheckCompatibilityQuery(OwnerId ownerId, ApplicationId applicationId) {}
