/*
 * Checks a schema in design for structural problems and reports them as errors and warnings in a
 * ValidationReport. validate creates one errors list and one warnings list and passes both, in
 * order, to the enum checks, the entity checks (which also check each entity's fields), the
 * relation checks and the rule checks, so issues come out grouped in that order. The checks only
 * append issues and never stop the run, so one report can hold many problems. Rule predicates are
 * checked by resolving each element reference to a field type, following a MANY_TO_ONE relation
 * when the reference goes through one.
 */
package com.prilalix.domain.service;

import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.Names;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.RelationType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Structural validation of a schema in design.
 */
public class SchemaValidator {

    public ValidationReport validate(SchemaDefinition schema) {
        List<ValidationIssue> errors = new ArrayList<>();
        List<ValidationIssue> warnings = new ArrayList<>();

        // An empty schema gets only this warning; the later checks still run over whatever enums,
        // entities and relations exist.
        if (schema.activeEntities().isEmpty()) {
            warnings.add(ValidationIssue.of(
                    "NO_ACTIVE_ENTITY", "-", "The application has no active entity yet."));
        }

        validateEnums(schema, errors, warnings);
        validateEntities(schema, errors, warnings);
        validateRelations(schema, errors, warnings);
        validateRules(schema, errors, warnings);

        return ValidationReport.of(errors, warnings);
    }

    /**
     * Enum names and value codes are compared case-insensitively, so 'Status' and 'status' clash;
     * the code set is rebuilt for each enum, so the same code in two different enums is allowed.
     */
    private void validateEnums(SchemaDefinition schema, List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        Set<String> names = new HashSet<>();
        for (EnumDefinition enumDefinition : schema.enums()) {
            String path = enumDefinition.name();
            // Set.add returns false on a repeat, so every enum after the first with the same
            // lowercased name gets its own error; three enums named alike give two errors.
            if (!names.add(enumDefinition.name().toLowerCase())) {
                errors.add(ValidationIssue.of("DUPLICATE_ENUM_NAME", path,
                        "More than one enum is named '" + path + "'."));
            }

            Set<String> codes = new HashSet<>();
            // Duplicates are checked over values(), not only activeValues().
            for (EnumValue value : enumDefinition.values()) {
                if (!codes.add(value.code().toLowerCase())) {
                    errors.add(ValidationIssue.of("DUPLICATE_ENUM_VALUE_CODE", path + "." + value.code(),
                            "The enum '" + path + "' has more than one value with code '" + value.code() + "'."));
                }
            }

            // An active enum with no active values is an error when fieldsUsingEnum finds any
            // field referencing it and only a warning otherwise; inactive enums skip this check.
            if (enumDefinition.active() && enumDefinition.activeValues().isEmpty()) {
                boolean inUse = !schema.fieldsUsingEnum(enumDefinition.id()).isEmpty();
                ValidationIssue issue = ValidationIssue.of("ENUM_WITHOUT_VALUES", path,
                        "The enum " + path + " has no active values.");
                if (inUse) {
                    errors.add(issue);
                } else {
                    warnings.add(issue);
                }
            }
        }
    }

    /**
     * Entity names are compared case-insensitively across the schema, and each entity's fields are
     * still checked when the entity is a duplicate or inactive.
     */
    private void validateEntities(SchemaDefinition schema, List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        Set<String> entityNames = new HashSet<>();
        for (EntityDefinition entity : schema.entities()) {
            if (!entityNames.add(entity.name().toLowerCase())) {
                errors.add(ValidationIssue.of("DUPLICATE_ENTITY_NAME", entity.name(),
                        "More than one entity is named '" + entity.name() + "'."));
            }
            if (entity.active() && entity.activeFields().isEmpty()) {
                warnings.add(ValidationIssue.of("ENTITY_WITHOUT_FIELDS", entity.name(),
                        "The entity " + entity.name() + " has no active fields."));
            }

            validateFields(schema, entity, errors, warnings);
        }
    }

    private void validateFields(SchemaDefinition schema, EntityDefinition entity,
                                List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        Set<String> fieldNames = new HashSet<>();
        // Field names must be unique within one entity, case-insensitively; the same name in two
        // entities is fine. The walk is over fields(), not only activeFields().
        for (FieldDefinition field : entity.fields()) {
            String path = entity.name() + "." + field.name();
            if (!fieldNames.add(field.name().toLowerCase())) {
                errors.add(ValidationIssue.of("DUPLICATE_FIELD_NAME", path,
                        "The entity " + entity.name() + " has more than one field named '" + field.name() + "'."));
            }

            // An ENUM field must carry an enumId naming an existing, active enum of this schema; a
            // failing field gets exactly one of ENUM_REFERENCE_MISSING, ENUM_NOT_FOUND or
            // ENUM_INACTIVE.
            if (field.type() == FieldType.ENUM) {
                if (field.enumId() == null) {
                    errors.add(ValidationIssue.of("ENUM_REFERENCE_MISSING", path,
                            "The ENUM field " + path + " has no enum reference."));
                } else {
                    schema.findEnum(field.enumId()).ifPresentOrElse(target -> {
                        if (!target.active()) {
                            errors.add(ValidationIssue.of("ENUM_INACTIVE", path,
                                    "The field " + path + " references the inactive enum " + target.name() + "."));
                        }
                    }, () -> errors.add(ValidationIssue.of("ENUM_NOT_FOUND", path,
                            "The field " + path + " references enum '" + field.enumId()
                                    + "', which does not exist in this application.")));
                }
            }

            // Both bounds must be set for the check; a lone minLength or maxLength is never
            // checked. minLength 5 with maxLength 3 fails, while equal bounds pass.
            if (field.minLength() != null && field.maxLength() != null
                    && field.minLength() > field.maxLength()) {
                errors.add(ValidationIssue.of("INVALID_LENGTH_RANGE", path,
                        "minLength must be less than or equal to maxLength."));
            }
            // The bounds are objects compared with compareTo; min 10 with max 2 fails, and a
            // missing bound skips the check.
            if (field.min() != null && field.max() != null && field.min().compareTo(field.max()) > 0) {
                errors.add(ValidationIssue.of("INVALID_VALUE_RANGE", path,
                        "min must be less than or equal to max."));
            }
            if (field.required() && !field.active()) {
                warnings.add(ValidationIssue.of("REQUIRED_FIELD_INACTIVE", path,
                        "The field " + path + " is required but inactive; it will not be requested."));
            }
        }
    }

    /**
     * Each rule is checked in stages, and a missing owner entity, an inactive rule or a missing
     * target entity ends that rule's checks. An inactive owner entity only adds a warning, and
     * checking continues.
     */
    private void validateRules(SchemaDefinition schema, List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        for (RuleDefinition rule : schema.rules()) {
            Optional<EntityDefinition> entity = schema.findEntity(rule.entityId());
            // When the owner entity is missing, the raw entity id stands in for its name, so the
            // error still gets a path of the form id.ruleName.
            String path = entity.map(EntityDefinition::name).orElse(rule.entityId().value()) + "."
                    + rule.name();

            // This runs before the active check, so even an inactive rule is reported when its
            // entity does not exist.
            if (entity.isEmpty()) {
                errors.add(ValidationIssue.of("RULE_ENTITY_NOT_FOUND", path,
                        "A regra aponta para uma entidade que não existe."));
                continue;
            }
            if (!rule.active()) {
                // Inactive rules are not checked any further.
                continue;
            }
            if (!entity.get().active()) {
                warnings.add(ValidationIssue.of("RULE_ENTITY_INACTIVE", path,
                        "A regra pertence a uma entidade desativada."));
            }

            // Predicate targets resolve against this entity, while the condition and predicate
            // candidates resolve against the rule's own entity.
            Optional<EntityDefinition> target = schema.findEntity(rule.targetEntityId());
            if (target.isEmpty()) {
                errors.add(ValidationIssue.of("RULE_TARGET_NOT_FOUND", path,
                        "A regra procura em uma entidade que não existe."));
                continue;
            }

            // A rule without a condition skips this; the condition element is resolved on the
            // owner entity, possibly through a MANY_TO_ONE relation.
            if (rule.condition() != null
                    && resolve(schema, entity.get(), ElementRef.of(rule.condition().elementId())).isEmpty()) {
                errors.add(ValidationIssue.of("RULE_ELEMENT_NOT_FOUND", path,
                        "A condição aponta para um elemento que não existe em " + entity.get().name() + "."));
            }

            for (RulePredicate predicate : rule.predicates()) {
                validatePredicate(schema, entity.get(), target.get(), predicate, path, errors);
            }
        }
    }

    /**
     * Both sides are resolved first, each unresolved reference adding one RULE_ELEMENT_NOT_FOUND
     * error, and then types are checked by predicate kind. Type checks skip a side that did not
     * resolve, so one bad reference yields one error rather than a type error as well.
     */
    private void validatePredicate(SchemaDefinition schema, EntityDefinition entity, EntityDefinition target,
                                   RulePredicate predicate, String path, List<ValidationIssue> errors) {
        Optional<FieldType> candidate = require(schema, entity, predicate.candidate(), path, "o lado esquerdo", errors);
        Optional<FieldType> other = require(schema, target, predicate.target(), path, "o lado direito", errors);

        switch (predicate.kind()) {
            case EQUAL -> {
                // EQUAL needs the very same type on both sides; DATE against DATETIME fails.
                if (candidate.isPresent() && other.isPresent() && candidate.get() != other.get()) {
                    errors.add(ValidationIssue.of("RULE_TYPE_MISMATCH", path,
                            "IGUAL compara " + candidate.get() + " com " + other.get()
                                    + "; os dois lados precisam ser do mesmo tipo."));
                }
            }
            // Both starts must be DATE or DATETIME, and each end reference is a duration that must
            // be INTEGER; a null end reference is skipped by requireMinutes.
            case INTERVALS_INTERSECT -> {
                requireMoment(candidate, path, "o início do candidato", errors);
                requireMoment(other, path, "o início do alvo", errors);
                requireMinutes(schema, entity, predicate.candidateEnd(), path, "a duração do candidato", errors);
                requireMinutes(schema, target, predicate.targetEnd(), path, "a duração do alvo", errors);
            }
            // The candidate is a start moment plus an INTEGER duration, while the window is two
            // TIME elements on the target. A null targetEnd resolves to empty in require, so it
            // raises no error.
            case INTERVAL_WITHIN -> {
                requireMoment(candidate, path, "o início do candidato", errors);
                requireMinutes(schema, entity, predicate.candidateEnd(), path, "a duração do candidato", errors);
                requireType(other, FieldType.TIME, path, "o início da janela", errors);
                requireType(require(schema, target, predicate.targetEnd(), path, "o fim da janela", errors),
                        FieldType.TIME, path, "o fim da janela", errors);
            }
            // The candidate must be a date-like field and the target day of week an ENUM or
            // INTEGER; a null target reference is not reported.
            case DAY_OF_WEEK_EQUAL -> {
                requireMoment(candidate, path, "a data do candidato", errors);
                if (other.isPresent()
                        && other.get() != FieldType.ENUM && other.get() != FieldType.INTEGER) {
                    errors.add(ValidationIssue.of("RULE_TYPE_MISMATCH", path,
                            "O dia da semana precisa ser ENUM ou INTEGER; é " + other.get() + "."));
                }
            }
            // Other kinds get only the reference checks made above the switch.
            default -> {
            }
        }
    }

    /**
     * A null reference counts as absent without an error, so optional predicate parts never fail
     * here; a non-null reference that does not resolve adds an error naming the side given in
     * what.
     */
    private Optional<FieldType> require(SchemaDefinition schema, EntityDefinition entity, ElementRef reference,
                                        String path, String what, List<ValidationIssue> errors) {
        if (reference == null) {
            return Optional.empty();
        }
        Optional<FieldType> type = resolve(schema, entity, reference);
        if (type.isEmpty()) {
            errors.add(ValidationIssue.of("RULE_ELEMENT_NOT_FOUND", path,
                    what + " aponta para '" + reference + "', que não existe em " + entity.name() + "."));
        }
        return type;
    }

    /**
     * @return the element's data type, or empty when the reference does not
     * resolve. A relation reference resolves only as {@code relation.field}
     * over a {@code MANY_TO_ONE} relation.
     */
    private Optional<FieldType> resolve(SchemaDefinition schema, EntityDefinition entity, ElementRef reference) {
        // A relation reference is followed only through an active MANY_TO_ONE relation of this
        // entity whose id matches, and the element is then resolved as a direct reference on that
        // relation's target entity. A relation of another type, or a target entity that cannot be
        // found, gives empty.
        if (!reference.isDirect()) {
            return schema.activeRelationsOf(entity.id()).stream()
                    .filter(relation -> relation.id().value().equals(reference.relationId()))
                    .filter(relation -> relation.type() == RelationType.MANY_TO_ONE)
                    .findFirst()
                    .flatMap(relation -> schema.findEntity(relation.targetEntityId()))
                    .flatMap(related -> resolve(schema, related, ElementRef.of(reference.elementId())));
        }

        // Only active fields count, so a reference to an inactive field does not resolve and is
        // reported as not found.
        Optional<FieldType> field = entity.activeFields().stream()
                .filter(candidate -> candidate.id().value().equals(reference.elementId()))
                .map(FieldDefinition::type)
                .findFirst();
        if (field.isPresent()) {
            return field;
        }
        // A reference to a bare active relation resolves as STRING.
        boolean isRelation = schema.activeRelationsOf(entity.id()).stream()
                .anyMatch(relation -> relation.id().value().equals(reference.elementId()));
        // The relation lookup runs only after no active field matched, so a field with the same id
        // value takes precedence and keeps its own type.
        return isRelation ? Optional.of(FieldType.STRING) : Optional.empty();
    }

    /**
     * An empty type passes silently, since require has already reported the unresolved reference.
     */
    private void requireMoment(Optional<FieldType> type, String path, String what, List<ValidationIssue> errors) {
        if (type.isPresent() && type.get() != FieldType.DATE && type.get() != FieldType.DATETIME) {
            errors.add(ValidationIssue.of("RULE_TYPE_MISMATCH", path,
                    what + " precisa ser DATE ou DATETIME; é " + type.get() + "."));
        }
    }

    private void requireType(Optional<FieldType> type, FieldType expected, String path, String what,
                             List<ValidationIssue> errors) {
        if (type.isPresent() && type.get() != expected) {
            errors.add(ValidationIssue.of("RULE_TYPE_MISMATCH", path,
                    what + " precisa ser " + expected + "; é " + type.get() + "."));
        }
    }

    /**
     * A null duration reference is allowed; otherwise it must resolve on the given entity and be
     * INTEGER, and an unresolved one gets only the not-found error.
     */
    private void requireMinutes(SchemaDefinition schema, EntityDefinition entity, ElementRef reference,
                                String path, String what, List<ValidationIssue> errors) {
        if (reference == null) {
            return;
        }
        requireType(require(schema, entity, reference, path, what, errors), FieldType.INTEGER, path, what, errors);
    }

    /**
     * A missing source or target is always an error. For an active relation an inactive target is
     * an error but an inactive source only a warning, and inactive relations skip both of these
     * checks.
     */
    private void validateRelations(SchemaDefinition schema, List<ValidationIssue> errors, List<ValidationIssue> warnings) {
        for (RelationDefinition relation : schema.relations()) {
            Optional<EntityDefinition> source = schema.findEntity(relation.sourceEntityId());
            String sourceName = source.map(EntityDefinition::name).orElse(relation.sourceEntityId().value());
            String path = sourceName + "." + relation.name();
            if (source.isEmpty()) {
                errors.add(ValidationIssue.of("RELATION_SOURCE_NOT_FOUND", path,
                        "The relation " + relation.name() + " points from an entity that does not exist."));
            } else if (!source.get().active() && relation.active()) {
                warnings.add(ValidationIssue.of("RELATION_SOURCE_INACTIVE", path,
                        "The relation " + relation.name() + " belongs to an inactive entity."));
            }

            Optional<EntityDefinition> target = schema.findEntity(relation.targetEntityId());
            if (target.isEmpty()) {
                errors.add(ValidationIssue.of("RELATION_TARGET_NOT_FOUND", path,
                        "The relation " + relation.name() + " points to an entity that does not exist."));
            } else if (!target.get().active() && relation.active()) {
                errors.add(ValidationIssue.of("RELATION_TARGET_INACTIVE", path,
                        "The relation " + relation.name() + " points to the inactive entity " + target.get().name() + "."));
            }

            // Fields and relations of an entity share one namespace.
            source.flatMap(entity -> entity.findFieldByName(relation.name()))
                    .ifPresent(conflict -> errors.add(ValidationIssue.of("RELATION_NAME_CONFLICT", path,
                            "The name '" + relation.name() + "' is used by both a field and a relation of "
                                    + sourceName + ".")));

            // The count runs over every relation of the source entity, whether or not that entity
            // exists, and includes the relation itself, so more than one means a clash. Each
            // relation in a clashing group gets its own error, so two relations named alike give
            // two errors.
            long siblings = schema.relationsOf(relation.sourceEntityId()).stream()
                    .filter(other -> Names.sameName(other.name(), relation.name()))
                    .count();
            if (siblings > 1) {
                errors.add(ValidationIssue.of("DUPLICATE_RELATION_NAME", path,
                        "The entity " + sourceName + " has more than one relation named '"
                                + relation.name() + "'."));
            }
        }
    }
}
