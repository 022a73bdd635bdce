/*
 * Holds an application's whole schema as an immutable value, where every change method returns a
 * new SchemaDefinition and leaves the receiver untouched. Lookups scan the lists in order and
 * return the first match. The add and replace methods first run a per-collection name-uniqueness
 * check that throws DomainException before any list is built. Replace methods then swap the
 * matching id in place, keeping list order. Relations also share a name space with the fields of
 * their source entity, so the relation checks read the entity list too.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RuleId;
import com.quanebex.metamodel.valueobject.SchemaRevision;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The complete metamodel of one application at a given {@link SchemaRevision}.
 *
 * <p>Collections are defensively copied; lookups are linear.
 */
public record SchemaDefinition(
        ApplicationId applicationId,
        SchemaRevision revision,
        List<EntityDefinition> entities,
        List<EnumDefinition> enums,
        List<RelationDefinition> relations,
        List<RuleDefinition> rules) {

    /**
     * Null collections become empty lists, and each list is copied with List.copyOf, so a later
     * change to the caller's list never reaches the schema. A null element makes the copy throw
     * NullPointerException.
     */
    public SchemaDefinition {
        if (applicationId == null) {
            throw DomainException.invalid("applicationId is required");
        }
        // A null revision is normalised here, so withRevision(null) yields SchemaRevision.INITIAL
        // rather than a null field.
        revision = (revision == null) ? SchemaRevision.INITIAL : revision;
        entities = List.copyOf(entities == null ? List.of() : entities);
        enums = List.copyOf(enums == null ? List.of() : enums);
        relations = List.copyOf(relations == null ? List.of() : relations);
        rules = List.copyOf(rules == null ? List.of() : rules);
    }

    /**
     * Builds the same result as passing null for every collection and revision.
     */
    public static SchemaDefinition empty(ApplicationId applicationId) {
        return new SchemaDefinition(
                applicationId, SchemaRevision.INITIAL, List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Only the four collections count; the application id and revision are ignored, so a schema at
     * any revision with no members is empty.
     */
    public boolean isEmpty() {
        return entities.isEmpty() && enums.isEmpty() && relations.isEmpty() && rules.isEmpty();
    }

    /**
     * Reuses the already-copied lists; the constructor copies them again.
     */
    public SchemaDefinition withRevision(SchemaRevision newRevision) {
        return new SchemaDefinition(applicationId, newRevision, entities, enums, relations, rules);
    }

    // --- Entities ----------------------------------------------------------

    public Optional<EntityDefinition> findEntity(EntityId entityId) {
        // If two entities share an id, the earlier one in list order wins, because addEntity
        // checks only names.
        return entities.stream().filter(e -> e.id().equals(entityId)).findFirst();
    }

    public EntityDefinition requireEntity(EntityId entityId) {
        // The message lambda runs only when no entity matches, so entityId.value() is read only on
        // the failure path.
        return findEntity(entityId)
                .orElseThrow(() -> DomainException.notFound(ErrorCode.ENTITY_NOT_FOUND, "Entity", entityId.value()));
    }

    public Optional<EntityDefinition> findEntityByName(String name) {
        // Matching depends on Names.sameName, the same test the duplicate checks use, so a name
        // this method finds is exactly a name addEntity rejects.
        return entities.stream().filter(e -> Names.sameName(e.name(), name)).findFirst();
    }

    public List<EntityDefinition> activeEntities() {
        // Filters on the entity's active flag only and keeps list order.
        return entities.stream().filter(EntityDefinition::active).toList();
    }

    public SchemaDefinition addEntity(EntityDefinition entity) {
        // DomainException must be unchecked for it to be thrown from this Consumer lambda. The
        // error details carry both the clashing name and the id of the entity already holding it.
        findEntityByName(entity.name()).ifPresent(existing -> {
            throw new DomainException(
                    ErrorCode.DUPLICATE_ENTITY_NAME,
                    "an entity named '" + entity.name() + "' already exists",
                    Map.of("name", entity.name(), "existingEntityId", existing.id().value()));
        });
        // Appends at the end, so an added entity is always the last one in list order.
        List<EntityDefinition> updated = new ArrayList<>(entities);
        updated.add(entity);
        return new SchemaDefinition(applicationId, revision, updated, enums, relations, rules);
    }

    public SchemaDefinition replaceEntity(EntityDefinition entity) {
        // The name clash test skips the entity with the same id, so resaving an entity under its
        // current name passes. For example, with entities A("Order") and B("Client"), replacing B
        // with name "Order" fails, but replacing A with "Order" succeeds.
        entities.stream()
                .filter(e -> !e.id().equals(entity.id()) && Names.sameName(e.name(), entity.name()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_ENTITY_NAME,
                            "an entity named '" + entity.name() + "' already exists",
                            Map.of("name", entity.name(), "existingEntityId", conflict.id().value()));
                });
        // The name check runs before this loop. An unknown id whose name clashes with an existing
        // entity therefore reports DUPLICATE_ENTITY_NAME, not ENTITY_NOT_FOUND.
        List<EntityDefinition> updated = new ArrayList<>(entities.size());
        boolean found = false;
        // Every element whose id matches is replaced, not just the first, and the others keep
        // their positions.
        for (EntityDefinition current : entities) {
            if (current.id().equals(entity.id())) {
                updated.add(entity);
                found = true;
            } else {
                updated.add(current);
            }
        }
        if (!found) {
            throw DomainException.notFound(ErrorCode.ENTITY_NOT_FOUND, "Entity", entity.id().value());
        }
        return new SchemaDefinition(applicationId, revision, updated, enums, relations, rules);
    }

    // --- Fields (searched across all entities) -----------------------------

    public Optional<EntityDefinition> findEntityOfField(FieldId fieldId) {
        // Scans entities in list order, inactive ones included, and returns the first entity whose
        // own findField matches.
        return entities.stream().filter(e -> e.findField(fieldId).isPresent()).findFirst();
    }

    public Optional<FieldDefinition> findField(FieldId fieldId) {
        // Looks the field up a second time inside the owning entity, so the empty case comes
        // straight from findEntityOfField.
        return findEntityOfField(fieldId).flatMap(e -> e.findField(fieldId));
    }

    // --- Enums -------------------------------------------------------------

    public Optional<EnumDefinition> findEnum(EnumId enumId) {
        // First match by id in list order; duplicates by id are not prevented by addEnum.
        return enums.stream().filter(e -> e.id().equals(enumId)).findFirst();
    }

    public EnumDefinition requireEnum(EnumId enumId) {
        // The message lambda runs only on a miss.
        return findEnum(enumId)
                .orElseThrow(() -> DomainException.notFound(ErrorCode.ENUM_NOT_FOUND, "Enum", enumId.value()));
    }

    public Optional<EnumDefinition> findEnumByName(String name) {
        return enums.stream().filter(e -> Names.sameName(e.name(), name)).findFirst();
    }

    public List<EnumDefinition> activeEnums() {
        return enums.stream().filter(EnumDefinition::active).toList();
    }

    public SchemaDefinition addEnum(EnumDefinition enumDefinition) {
        // Uses the same Names.sameName test as findEnumByName, so any name it finds is rejected.
        findEnumByName(enumDefinition.name()).ifPresent(existing -> {
            throw new DomainException(
                    ErrorCode.DUPLICATE_ENUM_NAME,
                    "an enum named '" + enumDefinition.name() + "' already exists",
                    Map.of("name", enumDefinition.name(), "existingEnumId", existing.id().value()));
        });
        List<EnumDefinition> updated = new ArrayList<>(enums);
        updated.add(enumDefinition);
        return new SchemaDefinition(applicationId, revision, entities, updated, relations, rules);
    }

    public SchemaDefinition replaceEnum(EnumDefinition enumDefinition) {
        // Same rule as replaceEntity: the enum's own id is excluded, and a clash is reported
        // before an unknown id.
        enums.stream()
                .filter(e -> !e.id().equals(enumDefinition.id()) && Names.sameName(e.name(), enumDefinition.name()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_ENUM_NAME,
                            "an enum named '" + enumDefinition.name() + "' already exists",
                            Map.of("name", enumDefinition.name(), "existingEnumId", conflict.id().value()));
                });
        List<EnumDefinition> updated = new ArrayList<>(enums.size());
        boolean found = false;
        // Replaces in place and keeps the order of the other enums.
        for (EnumDefinition current : enums) {
            if (current.id().equals(enumDefinition.id())) {
                updated.add(enumDefinition);
                found = true;
            } else {
                updated.add(current);
            }
        }
        if (!found) {
            throw DomainException.notFound(ErrorCode.ENUM_NOT_FOUND, "Enum", enumDefinition.id().value());
        }
        return new SchemaDefinition(applicationId, revision, entities, updated, relations, rules);
    }

    /** All active fields across entities that reference the given enum. */
    public List<FieldDefinition> fieldsUsingEnum(EnumId enumId) {
        // Only the field's active flag is checked, so active fields of inactive entities are
        // included. enumId.equals is called on the argument, so fields with no enum compare as not
        // equal and drop out.
        return entities.stream()
                .flatMap(e -> e.fields().stream())
                .filter(f -> f.active() && enumId.equals(f.enumId()))
                .toList();
    }

    // --- Relations ---------------------------------------------------------

    public Optional<RelationDefinition> findRelation(RelationId relationId) {
        return relations.stream().filter(r -> r.id().equals(relationId)).findFirst();
    }

    public RelationDefinition requireRelation(RelationId relationId) {
        return findRelation(relationId)
                .orElseThrow(() -> DomainException.notFound(ErrorCode.RELATION_NOT_FOUND, "Relation", relationId.value()));
    }

    /** All relations whose source is the given entity, inactive ones included. */
    public List<RelationDefinition> relationsOf(EntityId sourceEntityId) {
        // Matches on source only, so relations that merely target this entity are left out.
        return relations.stream().filter(r -> r.sourceEntityId().equals(sourceEntityId)).toList();
    }

    /** Active relations leaving the given entity. */
    public List<RelationDefinition> activeRelationsOf(EntityId sourceEntityId) {
        return relations.stream()
                .filter(r -> r.active() && r.sourceEntityId().equals(sourceEntityId))
                .toList();
    }

    /** All relations pointing at the given entity. */
    public List<RelationDefinition> relationsTargeting(EntityId targetEntityId) {
        // Includes inactive relations, unlike activeRelationsOf.
        return relations.stream().filter(r -> r.targetEntityId().equals(targetEntityId)).toList();
    }

    public SchemaDefinition addRelation(RelationDefinition relation) {
        // The name check excludes the relation's own id. It does not check whether that id is
        // already in the list.
        assertRelationNameFree(relation);
        List<RelationDefinition> updated = new ArrayList<>(relations);
        updated.add(relation);
        return new SchemaDefinition(applicationId, revision, entities, enums, updated, rules);
    }

    public SchemaDefinition replaceRelation(RelationDefinition relation) {
        // As in replaceEntity, a name clash is reported before an unknown id.
        assertRelationNameFree(relation);
        List<RelationDefinition> updated = new ArrayList<>(relations.size());
        boolean found = false;
        for (RelationDefinition current : relations) {
            if (current.id().equals(relation.id())) {
                updated.add(relation);
                found = true;
            } else {
                updated.add(current);
            }
        }
        if (!found) {
            throw DomainException.notFound(ErrorCode.RELATION_NOT_FOUND, "Relation", relation.id().value());
        }
        return new SchemaDefinition(applicationId, revision, entities, enums, updated, rules);
    }

    // --- Validation rules --------------------------------------------------

    public Optional<RuleDefinition> findRule(RuleId ruleId) {
        // First match by id in list order.
        return rules.stream().filter(rule -> rule.id().equals(ruleId)).findFirst();
    }

    public RuleDefinition requireRule(RuleId ruleId) {
        return findRule(ruleId)
                .orElseThrow(() -> DomainException.notFound(ErrorCode.RULE_NOT_FOUND, "Rule", ruleId.value()));
    }

    /** Every rule attached to the given entity, inactive ones included. */
    public List<RuleDefinition> rulesOf(EntityId entityId) {
        // Matches on the rule's own entity only; rules that merely target this entity through
        // targetEntityId are not returned.
        return rules.stream().filter(rule -> rule.entityId().equals(entityId)).toList();
    }

    /** Active rules on the given entity. */
    public List<RuleDefinition> activeRulesOf(EntityId entityId) {
        return rules.stream()
                .filter(rule -> rule.active() && rule.entityId().equals(entityId))
                .toList();
    }

    public SchemaDefinition addRule(RuleDefinition rule) {
        // Rule names are unique per entity, not across the schema.
        assertRuleNameFree(rule);
        List<RuleDefinition> updated = new ArrayList<>(rules);
        updated.add(rule);
        return new SchemaDefinition(applicationId, revision, entities, enums, relations, updated);
    }

    public SchemaDefinition replaceRule(RuleDefinition rule) {
        // Running the check before the loop means an unknown id with a clashing name fails as
        // DUPLICATE_RULE_NAME.
        assertRuleNameFree(rule);
        List<RuleDefinition> updated = new ArrayList<>(rules.size());
        boolean found = false;
        for (RuleDefinition current : rules) {
            if (current.id().equals(rule.id())) {
                updated.add(rule);
                found = true;
            } else {
                updated.add(current);
            }
        }
        if (!found) {
            throw DomainException.notFound(ErrorCode.RULE_NOT_FOUND, "Rule", rule.id().value());
        }
        return new SchemaDefinition(applicationId, revision, entities, enums, relations, updated);
    }

    /**
     * Three conditions must all hold for a clash: a different id, the same entity, and a matching
     * name. For example, rule "noOverlap" on Booking and rule "noOverlap" on Room can coexist, but
     * a second "noOverlap" on Booking cannot.
     */
    private void assertRuleNameFree(RuleDefinition rule) {
        rules.stream()
                .filter(other -> !other.id().equals(rule.id())
                        && other.entityId().equals(rule.entityId())
                        && Names.sameName(other.name(), rule.name()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_RULE_NAME,
                            "a entidade já tem uma regra chamada '" + rule.name() + "'",
                            Map.of("name", rule.name(), "existingRuleId", conflict.id().value()));
                });
    }

    /**
     * Relation names share a name space with the fields of the source entity. A relation may not
     * reuse the name of another relation leaving the same entity, nor the name of a field on that
     * entity.
     */
    private void assertRelationNameFree(RelationDefinition relation) {
        // Relations from other source entities may use the same name.
        relations.stream()
                .filter(r -> !r.id().equals(relation.id())
                        && r.sourceEntityId().equals(relation.sourceEntityId())
                        && Names.sameName(r.name(), relation.name()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_RELATION_NAME,
                            "a relation named '" + relation.name() + "' already exists on this entity",
                            Map.of("name", relation.name(), "existingRelationId", conflict.id().value()));
                });
        // If the source entity is not in this schema, the optional is empty and the field check is
        // skipped without error.
        findEntity(relation.sourceEntityId())
                .flatMap(e -> e.findFieldByName(relation.name()))
                .ifPresent(conflict -> {
                    // Uses DUPLICATE_RELATION_NAME even for a field clash. The details name the
                    // clashing field with existingFieldId instead of existingRelationId.
                    throw new DomainException(
                            ErrorCode.DUPLICATE_RELATION_NAME,
                            "a field named '" + relation.name() + "' already exists on this entity",
                            Map.of("name", relation.name(), "existingFieldId", conflict.id().value()));
                });
    }
}
