/*
 * Holds the owner, target application, name, description and a primitive CRUD-enabled flag for a
 * new entity.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record CreateEntityCommand(OwnerId ownerId, ApplicationId applicationId, String name, String description,
                                  boolean crudEnabled) {}
