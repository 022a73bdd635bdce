/*
 * Holds the owner plus name and description for a new application.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.OwnerId;

public record CreateApplicationCommand(OwnerId ownerId, String name, String description) {}
