/*
 * Carries the owner, application and enum identifiers with the code, label and nullable position
 * of one new enum value.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record AddEnumValueCommand(OwnerId ownerId, ApplicationId applicationId, EnumId enumId, String code, String label,
                                  Integer position) {}
