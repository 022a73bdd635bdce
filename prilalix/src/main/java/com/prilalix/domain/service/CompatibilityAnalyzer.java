/*
 * Compares the last published schema with a draft and builds a list of SchemaChange entries, each
 * classified as SAFE, MIGRATION_REQUIRED or DESTRUCTIVE, which CompatibilityReport.from turns into
 * the result. Enums, enum values, entities, fields, relations and rules are matched between the
 * two schemas by internal id, so renames show up as changes of an existing element rather than as
 * a removal plus an addition. analyze runs the enum, entity (with fields), relation and rule
 * comparisons in that order, and all of them append to one shared list. Whether a removal or a
 * stricter setting is harmless depends on RecordFacts queries: record counts, value presence,
 * usage counts and a type-conversion inspection. Every rule change and every first-publication
 * entry is SAFE.
 */
package com.prilalix.domain.service;

import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Compares the draft about to be published with the last published schema and
 * the stored data, and explains which changes are safe, which are destructive
 * and which need migration.
 *
 * <p>Everything it needs about the data arrives through {@link RecordFacts}.
 */
public class CompatibilityAnalyzer {

    /**
     * @param published the currently published schema, or {@code null} when the
     *                  draft is becoming the first published version
     * @param draft     the schema about to be published
     * @param facts     facts about the stored records, or {@code null} when none are known
     */
    public CompatibilityReport analyze(SchemaDefinition published, SchemaDefinition draft,
                                       RecordFacts facts) {
        // Single accumulator shared by every comparison step; the order of entries in the report
        // follows the order in which the steps below run.
        List<SchemaChange> changes = new ArrayList<>();
        // Substituting RecordFacts.NONE for a null argument lets every comparison call the facts
        // methods without a null check of its own.
        RecordFacts records = facts == null ? RecordFacts.NONE : facts;

        // With no published schema there is nothing to remove or modify, so every draft element is
        // reported as an addition and no facts are consulted.
        if (published == null) {
            firstPublication(draft, changes);
            return CompatibilityReport.from(changes);
        }

        // Enums, then entities with their fields, then relations, then rules; rules get no facts
        // because their classification never depends on stored data.
        compareEnums(published, draft, records, changes);
        compareEntities(published, draft, records, changes);
        compareRelations(published, draft, records, changes);
        compareRules(published, draft, changes);
        return CompatibilityReport.from(changes);
    }

    // -------------------------------------------------------------------------
    // First publication: everything is new, nothing can be broken.
    // -------------------------------------------------------------------------

    private void firstPublication(SchemaDefinition draft, List<SchemaChange> changes) {
        // Enum values are not listed on their own here, while each entity's fields are listed
        // right after the entity entry.
        for (EnumDefinition enumDefinition : draft.enums()) {
            changes.add(SchemaChange.safe(ChangeType.ENUM_ADDED, enumDefinition.name(),
                    "New enum " + enumDefinition.name() + "."));
        }
        for (EntityDefinition entity : draft.entities()) {
            changes.add(SchemaChange.safe(ChangeType.ENTITY_ADDED, entity.name(),
                    "New entity " + entity.name() + "."));
            for (FieldDefinition field : entity.fields()) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_ADDED, entity.name() + "." + field.name(),
                        "New field of type " + field.type() + "."));
            }
        }
        for (RelationDefinition relation : draft.relations()) {
            // The relation path and the target name are both resolved against the draft, the only
            // schema available on first publication.
            changes.add(SchemaChange.safe(ChangeType.RELATION_ADDED, pathOf(draft, relation),
                    "New relation " + relation.type() + " towards "
                            + entityName(draft, relation.targetEntityId()) + "."));
        }
        for (RuleDefinition rule : draft.rules()) {
            changes.add(SchemaChange.safe(ChangeType.RULE_ADDED, pathOf(draft, rule), newRuleMessage(rule)));
        }
    }

    // -------------------------------------------------------------------------
    // Enums
    // -------------------------------------------------------------------------

    private void compareEnums(SchemaDefinition published, SchemaDefinition draft,
                              RecordFacts facts, List<SchemaChange> changes) {
        // Each published enum is looked up in the draft by id, so an enum whose name changed is
        // still matched and reported as renamed.
        for (EnumDefinition before : published.enums()) {
            Optional<EnumDefinition> maybeAfter = draft.findEnum(before.id());
            if (maybeAfter.isEmpty()) {
                // The enum removal is destructive as soon as any single value has a usage; for
                // example, values with 0 and 3 usages make the whole removal DESTRUCTIVE, and the
                // stream stops at the first used value.
                boolean inUse = before.values().stream()
                        .anyMatch(value -> facts.countEnumValueUsages(value.id()) > 0);
                changes.add(SchemaChange.of(
                        inUse ? ChangeClassification.DESTRUCTIVE : ChangeClassification.SAFE,
                        ChangeType.ENUM_REMOVED, before.name(),
                        inUse
                                ? "The enum " + before.name() + " was removed but its values are still referenced."
                                : "The enum " + before.name() + " was removed and is not referenced by any record."));
                // A removed enum has no draft counterpart, so its value-level comparison is
                // skipped.
                continue;
            }
            EnumDefinition after = maybeAfter.get();
            // The match is by id, so a rename is safe and only changes the name shown in paths and
            // messages.
            if (!before.name().equals(after.name())) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_RENAMED, after.name(),
                        "Renamed from " + before.name() + " to " + after.name()
                                + "; the internal id is unchanged."));
            }
            // Objects.equals treats two null descriptions as equal and reports a change from null
            // to text or back.
            if (!Objects.equals(before.description(), after.description())) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_DESCRIPTION_CHANGED, after.name(), "Description updated."));
            }
            // Only a transition of the active flag produces an entry; an enum that stays active or
            // stays inactive yields nothing here.
            if (before.active() && !after.active()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_DEACTIVATED, after.name(),
                        "Enum deactivated; stored values are preserved."));
            } else if (!before.active() && after.active()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_REACTIVATED, after.name(), "Enum reactivated."));
            }
            // Values are compared even when the enum itself was just deactivated, so value
            // removals inside it are still classified.
            compareEnumValues(before, after, facts, changes);
        }

        // Second pass: draft enums whose id is absent from the published schema are additions and
        // are always safe.
        for (EnumDefinition after : draft.enums()) {
            if (published.findEnum(after.id()).isEmpty()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_ADDED, after.name(),
                        "New enum " + after.name() + "."));
            }
        }
    }

    /**
     * Compares the values of one enum present in both schemas, matching values by id; removals and
     * deactivations are classified by how many records use the value, everything else is safe.
     */
    private void compareEnumValues(EnumDefinition before, EnumDefinition after,
                                   RecordFacts facts, List<SchemaChange> changes) {
        for (EnumValue valueBefore : before.values()) {
            // A removed value only exists in the old enum, so the path combines the draft enum
            // name with the old value code.
            String path = after.name() + "." + valueBefore.code();
            Optional<EnumValue> maybeAfter = after.findValue(valueBefore.id());
            if (maybeAfter.isEmpty()) {
                // The usage count decides the classification and is put in the details as
                // recordsUsingValue only when positive; e.g. 4 usages give DESTRUCTIVE with
                // recordsUsingValue=4.
                long usages = facts.countEnumValueUsages(valueBefore.id());
                changes.add(SchemaChange.of(
                        usages > 0 ? ChangeClassification.DESTRUCTIVE : ChangeClassification.SAFE,
                        ChangeType.ENUM_VALUE_REMOVED, path,
                        usages > 0
                                ? "The value " + valueBefore.code() + " is used by " + usages
                                + " record(s) and cannot be removed. Deactivate it instead."
                                : "The value " + valueBefore.code() + " was removed and is not in use.",
                        usages > 0 ? Map.of("recordsUsingValue", usages) : Map.of()));
                continue;
            }
            EnumValue valueAfter = maybeAfter.get();
            // Paths for values that still exist use the draft code, so a code change is reported
            // under its new code.
            String currentPath = after.name() + "." + valueAfter.code();

            if (!valueBefore.code().equals(valueAfter.code())) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_VALUE_CODE_CHANGED, currentPath,
                        "Code changed from " + valueBefore.code() + " to " + valueAfter.code()
                                + "; records reference the internal id and are unaffected."));
            }
            if (!valueBefore.label().equals(valueAfter.label())) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_VALUE_LABEL_CHANGED, currentPath,
                        "Label changed from '" + valueBefore.label() + "' to '" + valueAfter.label() + "'."));
            }
            // Any change of position is reported for that value, even when the relative order of
            // the values is the same as before.
            if (valueBefore.position() != valueAfter.position()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_VALUE_REORDERED, currentPath, "Display order changed."));
            }
            // Deactivating a used value is MIGRATION_REQUIRED, one level below the DESTRUCTIVE
            // outcome of removing it; the count is looked up with the draft value's id, which
            // equals the published id because values are matched by id.
            if (valueBefore.active() && !valueAfter.active()) {
                long usages = facts.countEnumValueUsages(valueAfter.id());
                changes.add(SchemaChange.of(
                        usages > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.ENUM_VALUE_DEACTIVATED, currentPath,
                        usages > 0
                                ? "The value is still used by " + usages
                                + " record(s); decide what happens to them before publishing."
                                : "Value deactivated; it will no longer be offered.",
                        usages > 0 ? Map.of("recordsUsingValue", usages) : Map.of()));
            } else if (!valueBefore.active() && valueAfter.active()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_VALUE_REACTIVATED, currentPath, "Value reactivated."));
            }
        }
        // Values whose id is unknown to the published enum are new and reported as safe additions
        // under the draft code.
        for (EnumValue valueAfter : after.values()) {
            if (before.findValue(valueAfter.id()).isEmpty()) {
                changes.add(SchemaChange.safe(ChangeType.ENUM_VALUE_ADDED,
                        after.name() + "." + valueAfter.code(), "New value " + valueAfter.code() + "."));
            }
        }
    }

    // -------------------------------------------------------------------------
    // Entities and fields
    // -------------------------------------------------------------------------

    private void compareEntities(SchemaDefinition published, SchemaDefinition draft,
                                 RecordFacts facts, List<SchemaChange> changes) {
        // Published entities are matched to draft entities by id; a missing match is a removal
        // classified by the stored record count.
        for (EntityDefinition before : published.entities()) {
            Optional<EntityDefinition> maybeAfter = draft.findEntity(before.id());
            if (maybeAfter.isEmpty()) {
                // e.g. 7 stored records make the removal DESTRUCTIVE with records=7 in the
                // details; 0 records make it SAFE with empty details.
                long count = facts.countRecords(before.id());
                changes.add(SchemaChange.of(
                        count > 0 ? ChangeClassification.DESTRUCTIVE : ChangeClassification.SAFE,
                        ChangeType.ENTITY_REMOVED, before.name(),
                        count > 0
                                ? "The entity " + before.name() + " holds " + count
                                + " record(s) and cannot be removed. Deactivate it instead."
                                : "The entity " + before.name() + " was removed and holds no records.",
                        count > 0 ? Map.of("records", count) : Map.of()));
                // A removed entity's fields are not compared individually; the entity entry covers
                // them.
                continue;
            }
            EntityDefinition after = maybeAfter.get();
            if (!before.name().equals(after.name())) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_RENAMED, after.name(),
                        "Renamed from " + before.name() + " to " + after.name()
                                + "; the internal id is unchanged."));
            }
            if (!Objects.equals(before.description(), after.description())) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_DESCRIPTION_CHANGED, after.name(), "Description updated."));
            }
            // Switching CRUD on or off is reported as safe in both directions; the message names
            // the new state.
            if (before.crudEnabled() != after.crudEnabled()) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_CRUD_CHANGED, after.name(),
                        "Automatic CRUD " + (after.crudEnabled() ? "enabled" : "disabled") + "."));
            }
            if (before.active() && !after.active()) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_DEACTIVATED, after.name(),
                        "Entity deactivated; existing records are preserved."));
            } else if (!before.active() && after.active()) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_REACTIVATED, after.name(), "Entity reactivated."));
            }
            // Field comparison runs for every entity present in both schemas, including ones that
            // were just deactivated.
            compareFields(before, after, draft, facts, changes);
        }

        // For an entity new in the draft, every field is reported as a safe addition, including
        // required ones, because no record count is queried for it.
        for (EntityDefinition after : draft.entities()) {
            if (published.findEntity(after.id()).isEmpty()) {
                changes.add(SchemaChange.safe(ChangeType.ENTITY_ADDED, after.name(),
                        "New entity " + after.name() + "."));
                for (FieldDefinition field : after.fields()) {
                    changes.add(SchemaChange.safe(ChangeType.FIELD_ADDED, after.name() + "." + field.name(),
                            "New field of type " + field.type() + "."));
                }
            }
        }
    }

    /**
     * Compares the fields of one entity present in both schemas; removals use per-field data
     * presence, while required, unique, constraint and new-field checks use the entity's total
     * record count.
     */
    private void compareFields(EntityDefinition before, EntityDefinition after, SchemaDefinition draft,
                               RecordFacts facts, List<SchemaChange> changes) {
        // Counted once per entity and reused for every check below; after.id() equals before.id()
        // because entities were matched by id.
        long recordCount = facts.countRecords(after.id());
        for (FieldDefinition fieldBefore : before.fields()) {
            Optional<FieldDefinition> maybeAfter = after.findField(fieldBefore.id());
            if (maybeAfter.isEmpty()) {
                // Removal looks at whether this field holds any value, not at the record count, so
                // a field that is empty in every record can be removed safely even when records
                // exist.
                boolean hasData = facts.hasValues(fieldBefore.id());
                // The path of a removed field uses the published entity name and the old field
                // name, since the field is absent from the draft.
                changes.add(SchemaChange.of(
                        hasData ? ChangeClassification.DESTRUCTIVE : ChangeClassification.SAFE,
                        ChangeType.FIELD_REMOVED, before.name() + "." + fieldBefore.name(),
                        hasData
                                ? "The field " + fieldBefore.name() + " holds data and cannot be removed. Deactivate it instead."
                                : "The field " + fieldBefore.name() + " was removed and holds no data."));
                continue;
            }
            FieldDefinition fieldAfter = maybeAfter.get();
            // Paths for fields that still exist use the draft entity and field names, so renamed
            // elements are reported under their new names.
            String path = after.name() + "." + fieldAfter.name();

            if (!fieldBefore.name().equals(fieldAfter.name())) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_RENAMED, path,
                        "Renamed from " + fieldBefore.name() + " to " + fieldAfter.name()
                                + "; records keep referencing the internal id."));
            }
            if (!Objects.equals(fieldBefore.description(), fieldAfter.description())) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_DESCRIPTION_CHANGED, path, "Description updated."));
            }
            // A different enumId counts as a type change even when the type itself is unchanged.
            // Stored values are then inspected against the new enum's values like any other
            // conversion.
            if (fieldBefore.type() != fieldAfter.type()
                    || !Objects.equals(fieldBefore.enumId(), fieldAfter.enumId())) {
                // The target enum is looked up in the draft; when the draft has no enum with that
                // id, null is passed on to classifyTypeChange.
                changes.add(classifyTypeChange(path, fieldBefore, fieldAfter,
                        draft.findEnum(fieldAfter.enumId()).orElse(null), facts));
            }
            // Classification uses only the record count, not whether values are actually missing;
            // e.g. 5 existing records give MIGRATION_REQUIRED with existingRecords=5, 0 records
            // give SAFE.
            if (!fieldBefore.required() && fieldAfter.required()) {
                changes.add(SchemaChange.of(
                        recordCount > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.FIELD_MADE_REQUIRED, path,
                        recordCount > 0
                                ? "The field became mandatory while " + recordCount
                                + " record(s) already exist and may have no value."
                                : "The field became mandatory; no record exists yet.",
                        recordCount > 0 ? Map.of("existingRecords", recordCount) : Map.of()));
            } else if (fieldBefore.required() && !fieldAfter.required()) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_MADE_OPTIONAL, path, "The field became optional."));
            }
            // As with the required flag, any existing record makes a new uniqueness demand need
            // migration, whether or not duplicates actually exist.
            if (!fieldBefore.unique() && fieldAfter.unique()) {
                changes.add(SchemaChange.of(
                        recordCount > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.FIELD_MADE_UNIQUE, path,
                        recordCount > 0
                                ? "Uniqueness was requested while " + recordCount
                                + " record(s) already exist and may contain duplicates."
                                : "Uniqueness was requested; no record exists yet.",
                        recordCount > 0 ? Map.of("existingRecords", recordCount) : Map.of()));
            } else if (fieldBefore.unique() && !fieldAfter.unique()) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_UNIQUE_DROPPED, path,
                        "The uniqueness constraint was dropped."));
            }
            // At most one constraint entry is added per field, either tightened or relaxed.
            classifyConstraintChange(path, fieldBefore, fieldAfter, recordCount)
                    .ifPresent(changes::add);
            // Deactivation keeps stored data, so it is safe regardless of the record count.
            if (fieldBefore.active() && !fieldAfter.active()) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_DEACTIVATED, path,
                        "Field deactivated; stored data is preserved."));
            } else if (!fieldBefore.active() && fieldAfter.active()) {
                changes.add(SchemaChange.safe(ChangeType.FIELD_REACTIVATED, path, "Field reactivated."));
            }
        }

        // Second pass over the draft's fields: ids unknown to the published entity are new fields.
        for (FieldDefinition fieldAfter : after.fields()) {
            if (before.findField(fieldAfter.id()).isPresent()) {
                continue;
            }
            String path = after.name() + "." + fieldAfter.name();
            // Only a new field that is required, active and added to an entity with records
            // blocks; e.g. such a field on an entity with 12 records gives MIGRATION_REQUIRED with
            // existingRecords=12, while the same field inactive, or on an empty entity, is SAFE.
            boolean blocking = fieldAfter.required() && fieldAfter.active() && recordCount > 0;
            changes.add(SchemaChange.of(
                    blocking ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                    ChangeType.FIELD_ADDED, path,
                    blocking
                            ? "New mandatory field while " + recordCount
                            + " record(s) already exist and would have no value."
                            : "New " + (fieldAfter.required() ? "mandatory" : "optional")
                            + " field of type " + fieldAfter.type() + ".",
                    blocking ? Map.of("existingRecords", recordCount) : Map.of()));
        }
    }

    /**
     * Classifies one type or enum change: an empty field is safe outright, otherwise the stored
     * values are inspected and the outcome depends on whether any of them fail to convert.
     */
    private SchemaChange classifyTypeChange(String path, FieldDefinition before, FieldDefinition after,
                                            EnumDefinition targetEnum, RecordFacts facts) {
        // Without stored values there is nothing to convert, so the inspection is skipped
        // entirely.
        if (!facts.hasValues(before.id())) {
            return SchemaChange.safe(ChangeType.FIELD_TYPE_CHANGED, path,
                    "Type changed from " + before.type() + " to " + after.type()
                            + "; the field holds no data.");
        }
        // The conversion check itself happens in RecordFacts; this method only turns its counts
        // and samples into a change entry.
        FieldCompatibilityResult result = facts.inspectFieldTypeChange(before.id(), after.type(), targetEnum);
        // LinkedHashMap keeps the details in insertion order: from, to, compatibleRecords,
        // incompatibleRecords, then the samples if any.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("from", before.type().name());
        details.put("to", after.type().name());
        details.put("compatibleRecords", result.compatibleRecords());
        details.put("incompatibleRecords", result.incompatibleRecords());
        // The samples key is omitted when there are no samples, so consumers cannot rely on it
        // being present.
        if (!result.incompatibleSamples().isEmpty()) {
            details.put("incompatibleSamples", result.incompatibleSamples());
        }
        // e.g. 3 incompatible and 10 compatible values give "3 of 13 stored value(s) cannot be
        // read as" the new type, classified MIGRATION_REQUIRED.
        if (result.hasIncompatibleData()) {
            return SchemaChange.of(ChangeClassification.MIGRATION_REQUIRED, ChangeType.FIELD_TYPE_CHANGED, path,
                    result.incompatibleRecords() + " of "
                            + (result.compatibleRecords() + result.incompatibleRecords())
                            + " stored value(s) cannot be read as " + after.type() + ".",
                    details);
        }
        return SchemaChange.of(ChangeClassification.SAFE, ChangeType.FIELD_TYPE_CHANGED, path,
                "Type changed from " + before.type() + " to " + after.type()
                        + "; every stored value is convertible.",
                details);
    }

    /**
     * Compares length and numeric bounds; returns an entry only when at least one bound moved, and
     * empty when none did.
     */
    private Optional<SchemaChange> classifyConstraintChange(String path, FieldDefinition before,
                                                            FieldDefinition after, long recordCount) {
        // A higher lower bound or a lower upper bound tightens; a bound appearing where none
        // existed satisfies both helper checks, so it counts as tightened as well as relaxed.
        boolean tightened = greater(after.minLength(), before.minLength())
                || smaller(after.maxLength(), before.maxLength())
                || greater(after.min(), before.min())
                || smaller(after.max(), before.max());
        boolean relaxed = smaller(after.minLength(), before.minLength())
                || greater(after.maxLength(), before.maxLength())
                || smaller(after.min(), before.min())
                || greater(after.max(), before.max());

        // Tightening is checked first and wins when both flags are set; e.g. minLength 2 to 1
        // together with maxLength 50 to 40 yields a single TIGHTENED entry.
        if (tightened) {
            return Optional.of(SchemaChange.of(
                    recordCount > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                    ChangeType.FIELD_CONSTRAINTS_TIGHTENED, path,
                    recordCount > 0
                            ? "Validation limits became stricter while " + recordCount
                            + " record(s) already exist and may violate them."
                            : "Validation limits became stricter; no record exists yet.",
                    recordCount > 0 ? Map.of("existingRecords", recordCount) : Map.of()));
        }
        if (relaxed) {
            return Optional.of(SchemaChange.safe(ChangeType.FIELD_CONSTRAINTS_RELAXED, path,
                    "Validation limits were relaxed."));
        }
        return Optional.empty();
    }

    /**
     * A null candidate never compares as greater; a non-null candidate against a null reference
     * always does, e.g. greater(5, null) is true and greater(null, 5) is false.
     */
    private boolean greater(Integer candidate, Integer reference) {
        if (candidate == null) {
            return false;
        }
        return reference == null || candidate > reference;
    }

    /**
     * Mirror of greater for Integer: a null candidate is never smaller, a non-null candidate
     * against a null reference always is.
     */
    private boolean smaller(Integer candidate, Integer reference) {
        if (candidate == null) {
            return false;
        }
        return reference == null || candidate < reference;
    }

    /**
     * compareTo ignores scale, so a bound changing from 1.0 to 1.00 is not seen as a change.
     */
    private boolean greater(BigDecimal candidate, BigDecimal reference) {
        if (candidate == null) {
            return false;
        }
        return reference == null || candidate.compareTo(reference) > 0;
    }

    /**
     * Same null handling as the Integer version, with compareTo so that scale differences do not
     * count.
     */
    private boolean smaller(BigDecimal candidate, BigDecimal reference) {
        if (candidate == null) {
            return false;
        }
        return reference == null || candidate.compareTo(reference) < 0;
    }

    // -------------------------------------------------------------------------
    // Relations
    // -------------------------------------------------------------------------

    private void compareRelations(SchemaDefinition published, SchemaDefinition draft,
                                  RecordFacts facts, List<SchemaChange> changes) {
        // Published relations are matched to draft relations by id; a missing match is a removal
        // classified by how many records use the relation.
        for (RelationDefinition before : published.relations()) {
            Optional<RelationDefinition> maybeAfter = draft.findRelation(before.id());
            if (maybeAfter.isEmpty()) {
                long usages = facts.countRelationUsages(before.id());
                // The removed relation's path is resolved against the published schema, where its
                // source entity is still known.
                changes.add(SchemaChange.of(
                        usages > 0 ? ChangeClassification.DESTRUCTIVE : ChangeClassification.SAFE,
                        ChangeType.RELATION_REMOVED, pathOf(published, before),
                        usages > 0
                                ? "The relation " + before.name() + " is used by " + usages
                                + " record(s) and cannot be removed. Deactivate it instead."
                                : "The relation " + before.name() + " was removed and is not in use.",
                        usages > 0 ? Map.of("recordsUsingRelation", usages) : Map.of()));
                continue;
            }
            RelationDefinition after = maybeAfter.get();
            // Draft path, so a renamed relation or source entity is shown under its new name.
            String path = pathOf(draft, after);
            // Records of the draft's source entity decide the classification of the target,
            // cardinality and required changes below.
            long sourceRecords = facts.countRecords(after.sourceEntityId());

            if (!before.name().equals(after.name())) {
                changes.add(SchemaChange.safe(ChangeType.RELATION_RENAMED, path,
                        "Renamed from " + before.name() + " to " + after.name() + "."));
            }
            // A new target makes any existing source record need migration, since its references
            // were made against the old target entity.
            if (!before.targetEntityId().equals(after.targetEntityId())) {
                changes.add(SchemaChange.of(
                        sourceRecords > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.RELATION_TARGET_CHANGED, path,
                        "The target changed from " + entityName(published, before.targetEntityId())
                                + " to " + entityName(draft, after.targetEntityId())
                                + (sourceRecords > 0 ? "; existing references would point to the wrong entity." : "."),
                        sourceRecords > 0 ? Map.of("existingRecords", sourceRecords) : Map.of()));
            }
            // Any cardinality change needs migration once the source entity has records; the
            // direction of the change is not considered.
            if (before.type() != after.type()) {
                changes.add(SchemaChange.of(
                        sourceRecords > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.RELATION_TYPE_CHANGED, path,
                        "Cardinality changed from " + before.type() + " to " + after.type() + ".",
                        sourceRecords > 0 ? Map.of("existingRecords", sourceRecords) : Map.of()));
            }
            // As with fields, only the source record count is used, not whether individual records
            // actually lack a reference.
            if (!before.required() && after.required()) {
                changes.add(SchemaChange.of(
                        sourceRecords > 0 ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                        ChangeType.RELATION_MADE_REQUIRED, path,
                        sourceRecords > 0
                                ? "The relation became mandatory while " + sourceRecords
                                + " record(s) already exist and may not reference anything."
                                : "The relation became mandatory; no record exists yet.",
                        sourceRecords > 0 ? Map.of("existingRecords", sourceRecords) : Map.of()));
            } else if (before.required() && !after.required()) {
                changes.add(SchemaChange.safe(ChangeType.RELATION_MADE_OPTIONAL, path, "The relation became optional."));
            }
            if (before.active() && !after.active()) {
                changes.add(SchemaChange.safe(ChangeType.RELATION_DEACTIVATED, path,
                        "Relation deactivated; existing references are preserved."));
            } else if (!before.active() && after.active()) {
                changes.add(SchemaChange.safe(ChangeType.RELATION_REACTIVATED, path, "Relation reactivated."));
            }
        }

        // Relations whose id is absent from the published schema are additions, classified like
        // new fields but with the source entity's record count.
        for (RelationDefinition after : draft.relations()) {
            if (published.findRelation(after.id()).isPresent()) {
                continue;
            }
            long sourceRecords = facts.countRecords(after.sourceEntityId());
            // e.g. a required active relation added to a source entity with 8 records is
            // MIGRATION_REQUIRED with existingRecords=8; an optional or inactive one is SAFE.
            boolean blocking = after.required() && after.active() && sourceRecords > 0;
            changes.add(SchemaChange.of(
                    blocking ? ChangeClassification.MIGRATION_REQUIRED : ChangeClassification.SAFE,
                    ChangeType.RELATION_ADDED, pathOf(draft, after),
                    blocking
                            ? "New mandatory relation while " + sourceRecords
                            + " record(s) already exist and would reference nothing."
                            : "New " + (after.required() ? "mandatory" : "optional")
                            + " relation " + after.type() + " towards "
                            + entityName(draft, after.targetEntityId()) + ".",
                    blocking ? Map.of("existingRecords", sourceRecords) : Map.of()));
        }
    }

    // -------------------------------------------------------------------------
    // Rules: descriptive only; nothing is validated retroactively
    // -------------------------------------------------------------------------

    private void compareRules(SchemaDefinition published, SchemaDefinition draft, List<SchemaChange> changes) {
        // Every rule change is SAFE; entries only describe what happens from publication onwards.
        for (RuleDefinition before : published.rules()) {
            Optional<RuleDefinition> maybeAfter = draft.findRule(before.id());
            if (maybeAfter.isEmpty()) {
                // The removed rule's path is resolved against the published schema, where its
                // entity is still present.
                changes.add(SchemaChange.safe(ChangeType.RULE_REMOVED, pathOf(published, before),
                        "A regra " + before.name() + " deixa de valer."));
                continue;
            }
            RuleDefinition after = maybeAfter.get();
            String path = pathOf(draft, after);
            // The activation checks come first in the else-if chain, so a rule that is reactivated
            // and reshaped at the same time reports only its reactivation, and a reshape is
            // reported only when the active flag is unchanged.
            if (before.active() && !after.active()) {
                changes.add(SchemaChange.safe(ChangeType.RULE_DEACTIVATED, path, "A regra deixa de ser verificada."));
            } else if (!before.active() && after.active()) {
                changes.add(SchemaChange.safe(ChangeType.RULE_REACTIVATED, path, newRuleMessage(after)));
            } else if (!sameShape(before, after)) {
                changes.add(SchemaChange.safe(ChangeType.RULE_CHANGED, path, "A regra mudou. " + effectiveFromNow()));
            }
        }

        for (RuleDefinition after : draft.rules()) {
            if (published.findRule(after.id()).isEmpty()) {
                changes.add(SchemaChange.safe(ChangeType.RULE_ADDED, pathOf(draft, after), newRuleMessage(after)));
            }
        }
    }

    /**
     * Two versions have the same shape when quantifier, target entity, predicates and condition
     * all match; other attributes such as the name are not compared.
     */
    private boolean sameShape(RuleDefinition before, RuleDefinition after) {
        // Predicates are compared with equals, so the result depends on the element types' equals
        // and on element order if the collection is ordered.
        return before.quantifier() == after.quantifier()
                && before.targetEntityId().equals(after.targetEntityId())
                && before.predicates().equals(after.predicates())
                && Objects.equals(before.condition(), after.condition());
    }

    /**
     * Shared by first publication, reactivation and additions, so all three carry the same wording
     * about when the rule takes effect.
     */
    private String newRuleMessage(RuleDefinition rule) {
        return "Nova regra " + rule.name() + ". " + effectiveFromNow();
    }

    /**
     * Common suffix appended to new, reactivated and changed rule messages.
     */
    private String effectiveFromNow() {
        return "Vale para gravações a partir da publicação; os registros existentes não são verificados. "
                + "Use check_rules no MCP Run para saber quais já a violam.";
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private String pathOf(SchemaDefinition schema, RuleDefinition rule) {
        // A rule's path uses its owning entity from entityId(), not the entity named by
        // targetEntityId().
        return entityName(schema, rule.entityId()) + "." + rule.name();
    }

    private String pathOf(SchemaDefinition schema, RelationDefinition relation) {
        // A relation's path is always built from its source entity, resolved in whichever schema
        // is passed.
        return entityName(schema, relation.sourceEntityId()) + "." + relation.name();
    }

    /**
     * Falls back to the raw id value when the schema has no such entity, e.g. a relation target
     * that no longer exists in the draft.
     */
    private String entityName(SchemaDefinition schema, EntityId entityId) {
        return schema.findEntity(entityId).map(EntityDefinition::name).orElse(entityId.value());
    }
}
