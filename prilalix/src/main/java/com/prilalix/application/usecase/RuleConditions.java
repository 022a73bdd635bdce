package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.Names;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.FieldType;

import java.util.Map;

/**
 * Resolves the value of a condition on an enum-typed field, given either as a value's code or its id,
 * to that enum value's id.
 *
 * <p>A value that matches neither the code nor the id of a value on the enum is rejected. Conditions
 * on fields that are not enum-typed pass through unchanged.
 */
final class RuleConditions {

    private RuleConditions() {
    }

    /**
     * The condition comes back unchanged when it or its value is null, when the entity is not
     * found, or when the field is not an active ENUM field of that entity.
     */
    static RuleCondition resolve(SchemaDefinition schema, EntityId entity, RuleCondition condition) {
        if (condition == null || condition.value() == null) {
            return condition;
        }
        // Only active fields are searched, so a condition on a deactivated enum field passes
        // through unresolved.
        FieldDefinition field = schema.findEntity(entity)
                .flatMap(owner -> owner.activeFields().stream()
                        .filter(candidate -> candidate.id().value().equals(condition.elementId()))
                        .findFirst())
                .orElse(null);
        if (field == null || field.type() != FieldType.ENUM) {
            return condition;
        }

        // A field typed ENUM whose enum is missing from the schema is rejected rather than passed
        // through.
        EnumDefinition enumDefinition = schema.findEnum(field.enumId())
                .orElseThrow(() -> new DomainException(ErrorCode.ENUM_NOT_FOUND,
                        "o enum de " + field.name() + " não existe"));
        // The search runs over values() and takes the first match by code (through Names.sameName)
        // or by exact id. The accepted list in the error shows only active codes.
        return enumDefinition.values().stream()
                .filter(value -> Names.sameName(value.code(), condition.value())
                        || value.id().value().equals(condition.value()))
                .findFirst()
                .map(value -> new RuleCondition(condition.elementId(), condition.operator(), value.id().value()))
                .orElseThrow(() -> new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                        "'" + condition.value() + "' não é um valor de " + enumDefinition.name(),
                        Map.of("accepted", enumDefinition.activeValues().stream()
                                .map(EnumValue::code).toList())));
    }
}
