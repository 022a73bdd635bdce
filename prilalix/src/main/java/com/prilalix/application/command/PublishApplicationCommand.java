/*
 * Identifies the application to publish by owner and application identifiers.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record PublishApplicationCommand(OwnerId ownerId, ApplicationId applicationId) {}
