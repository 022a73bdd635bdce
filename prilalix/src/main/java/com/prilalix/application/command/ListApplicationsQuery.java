/*
 * Lists applications; the owner identifier is its only parameter.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.OwnerId;

public record ListApplicationsQuery(OwnerId ownerId) {}
