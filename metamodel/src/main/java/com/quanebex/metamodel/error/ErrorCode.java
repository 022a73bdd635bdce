/*
 * Lists the error identifiers that the metamodel raises through DomainException, grouped as lookup
 * failures, name clashes, validation, schema lifecycle and runtime checks.
 */
package com.quanebex.metamodel.error;

/**
 * Canonical, stable error identifiers.
 */
public enum ErrorCode {

    // Not found
    APPLICATION_NOT_FOUND,
    ENTITY_NOT_FOUND,
    FIELD_NOT_FOUND,
    ENUM_NOT_FOUND,
    ENUM_VALUE_NOT_FOUND,
    RELATION_NOT_FOUND,
    RULE_NOT_FOUND,

    // Duplicates
    DUPLICATE_APPLICATION_NAME,
    DUPLICATE_ENTITY_NAME,
    /**
     * EntityDefinition raises this when another field's name matches ignoring case, and puts the
     * clashing field's id in the details.
     */
    DUPLICATE_FIELD_NAME,
    DUPLICATE_ENUM_NAME,
    /**
     * EnumDefinition raises this when another value's code matches ignoring case.
     */
    DUPLICATE_ENUM_VALUE_CODE,
    DUPLICATE_RELATION_NAME,
    DUPLICATE_RULE_NAME,

    // Validation / invariants
    INVALID_NAME,
    /**
     * FieldDefinition raises this only when the type is null; bad constraint combinations use
     * INVALID_VALIDATION_RULE.
     */
    INVALID_FIELD_TYPE,
    INVALID_RELATION,
    INVALID_VALIDATION_RULE,
    INVALID_ARGUMENT,

    // Lifecycle / schema safety
    SCHEMA_INVALID,
    SCHEMA_INCOMPATIBLE,
    DESTRUCTIVE_CHANGE_NOT_ALLOWED,
    ENUM_VALUE_IN_USE,
    ENUM_IN_USE,
    ENTITY_HAS_RECORDS,
    FIELD_HAS_DATA,
    PUBLICATION_BLOCKED,
    NOTHING_TO_PUBLISH,
    APPLICATION_NOT_PUBLISHED,

    // Runtime
    ENTITY_NOT_AVAILABLE,
    CRUD_DISABLED,
    RECORD_NOT_FOUND,
    RECORD_IN_USE,
    RELATION_TARGET_NOT_FOUND,

    // Runtime / tools
    VALIDATION_FAILED,
    RULE_VIOLATED,
    UNIQUE_VIOLATION,
    UNAUTHORIZED,
    INTERNAL_ERROR
}
