/*
 * Holds the owner, target application, name and description for a new enum.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record CreateEnumCommand(OwnerId ownerId, ApplicationId applicationId, String name, String description) {}
