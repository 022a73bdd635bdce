/*
 * Describes one field of an entity: its type, the required and unique flags, optional length
 * bounds, numeric bounds and, for ENUM fields, the referenced enum. The constructor checks the
 * name and description through Names, then checks that each constraint fits the type, so an
 * invalid combination never becomes a record. Every update builds a new record through that
 * constructor. retyped drops constraints the new type cannot carry so the result passes the
 * checks. withConstraints passes its values through unchanged and leaves validateRules to reject
 * bad ones.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Dependent entity of an {@link EntityDefinition}. Uses value semantics with a stable
 * {@link FieldId}.
 */
public record FieldDefinition(
        FieldId id,
        String name,
        String description,
        FieldType type,
        boolean required,
        boolean unique,
        Integer minLength,
        Integer maxLength,
        BigDecimal min,
        BigDecimal max,
        EnumId enumId,
        boolean active) {

    /**
     * The null-type check must come before validateRules, because validateRules calls methods on
     * type.
     */
    public FieldDefinition {
        if (id == null) {
            throw DomainException.invalid("field id is required");
        }
        name = Names.requireIdentifier(name, "field name");
        description = Names.description(description);
        if (type == null) {
            throw new DomainException(ErrorCode.INVALID_FIELD_TYPE, "field type is required");
        }
        // The normalized name is passed in, so error messages and details show the trimmed name.
        validateRules(name, type, unique, minLength, maxLength, min, max, enumId);
    }

    /** Creates an active field definition. */
    public static FieldDefinition create(
            FieldId id,
            String name,
            String description,
            FieldType type,
            boolean required,
            boolean unique,
            Integer minLength,
            Integer maxLength,
            BigDecimal min,
            BigDecimal max,
            EnumId enumId) {
        // create always sets active to true. Every other field goes through the same checks as any
        // later update.
        return new FieldDefinition(id, name, description, type, required, unique,
                minLength, maxLength, min, max, enumId, true);
    }

    /**
     * Checks run in a fixed order and the first failure throws, each as INVALID_VALIDATION_RULE
     * with the field name in the details. Example: a type without length support given minLength 5
     * and maxLength 2 reports unsupported length, not the inverted bounds.
     */
    private static void validateRules(String name, FieldType type, boolean unique,
                                      Integer minLength, Integer maxLength,
                                      BigDecimal min, BigDecimal max,
                                      EnumId enumId) {
        // This check and the next make enumId present exactly when the type is ENUM.
        if (type == FieldType.ENUM && enumId == null) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "field '" + name + "' is of type ENUM and requires an enumId",
                    Map.of("field", name));
        }
        if (type != FieldType.ENUM && enumId != null) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "field '" + name + "' is of type " + type + " and must not reference an enum",
                    Map.of("field", name));
        }
        // Whether a type allows length, range or uniqueness is decided by FieldType itself.
        if (!type.supportsLength() && (minLength != null || maxLength != null)) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "minLength/maxLength are not supported by type " + type, Map.of("field", name));
        }
        if (!type.supportsRange() && (min != null || max != null)) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "min/max are not supported by type " + type, Map.of("field", name));
        }
        if (unique && !type.supportsUnique()) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "uniqueness is not supported by type " + type, Map.of("field", name));
        }
        // minLength may be 0, but maxLength must be at least 1, so a length bound of zero passes
        // as minLength and fails as maxLength.
        if (minLength != null && minLength < 0) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "minLength must not be negative", Map.of("field", name));
        }
        if (maxLength != null && maxLength < 1) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "maxLength must be at least 1", Map.of("field", name));
        }
        // Equal bounds pass: minLength 3 with maxLength 3 is allowed, while 4 with 3 throws.
        if (minLength != null && maxLength != null && minLength > maxLength) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "minLength must be less than or equal to maxLength", Map.of("field", name));
        }
        // compareTo ignores BigDecimal scale, so min 1.0 and max 1 count as equal and pass.
        if (min != null && max != null && min.compareTo(max) > 0) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "min must be less than or equal to max", Map.of("field", name));
        }
    }

    // --- non-destructive updates (stable value semantics, same id) ---

    public FieldDefinition rename(String newName) {
        // The new name is checked as an identifier by the constructor. Uniqueness within the
        // entity is left to EntityDefinition.
        return new FieldDefinition(id, newName, description, type, required, unique,
                minLength, maxLength, min, max, enumId, active);
    }

    public FieldDefinition describedAs(String newDescription) {
        return new FieldDefinition(id, name, newDescription, type, required, unique,
                minLength, maxLength, min, max, enumId, active);
    }

    /** Retyping clears constraints that the new type does not support. */
    public FieldDefinition retyped(FieldType newType, EnumId newEnumId) {
        // Example: a unique field with maxLength 50, retyped to a type without length support,
        // loses both length bounds and stays unique only if the new type supports uniqueness.
        // newEnumId is kept only for ENUM, so for any other type it is dropped without error,
        // while retyping to ENUM with a null newEnumId still throws.
        return new FieldDefinition(id, name, description, newType, required,
                newType.supportsUnique() && unique,
                newType.supportsLength() ? minLength : null,
                newType.supportsLength() ? maxLength : null,
                newType.supportsRange() ? min : null,
                newType.supportsRange() ? max : null,
                newType == FieldType.ENUM ? newEnumId : null,
                active);
    }

    /**
     * Type and enumId stay as they are. Each new constraint must fit the current type, or the
     * constructor throws.
     */
    public FieldDefinition withConstraints(boolean newRequired, boolean newUnique,
                                           Integer newMinLength, Integer newMaxLength,
                                           BigDecimal newMin, BigDecimal newMax) {
        return new FieldDefinition(id, name, description, type, newRequired, newUnique,
                newMinLength, newMaxLength, newMin, newMax, enumId, active);
    }

    /**
     * Only the active flag changes. Constraints and the id are kept.
     */
    public FieldDefinition deactivate() {
        return new FieldDefinition(id, name, description, type, required, unique,
                minLength, maxLength, min, max, enumId, false);
    }

    public FieldDefinition activate() {
        return new FieldDefinition(id, name, description, type, required, unique,
                minLength, maxLength, min, max, enumId, true);
    }
}
