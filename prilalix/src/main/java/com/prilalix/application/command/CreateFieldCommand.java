/*
 * Carries everything needed to add one field to an entity: its identifiers, name, description,
 * type, flags and optional constraints.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.OwnerId;

import java.math.BigDecimal;

/**
 * The length bounds, decimal bounds and enumId may be null, while required and unique are
 * primitives and cannot be.
 */
public record CreateFieldCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EntityId entityId,
        String name,
        String description,
        FieldType type,
        boolean required,
        boolean unique,
        Integer minLength,
        Integer maxLength,
        BigDecimal min,
        BigDecimal max,
        EnumId enumId) {}
