package com.prilalix.domain.service;

import static com.prilalix.Model.entity;
import static com.prilalix.Model.enumField;
import static com.prilalix.Model.enumeration;
import static com.prilalix.Model.equal;
import static com.prilalix.Model.field;
import static com.prilalix.Model.relation;
import static com.prilalix.Model.rule;
import static com.prilalix.Model.schema;
import static com.prilalix.Model.value;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RelationType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompatibilityAnalyzerTest {

    private final CompatibilityAnalyzer analyzer = new CompatibilityAnalyzer();
    private final Facts facts = new Facts();

    private static final EntityDefinition BEFORE = entity("ent_sale", field("fld_code", FieldType.STRING),
            field("fld_note", FieldType.STRING), field("fld_qty", FieldType.INTEGER), enumField("fld_status", "enum_st"));

    private static SchemaDefinition with(EntityDefinition... entities) {
        return schema(List.of(entities), List.of(enumeration("enum_st", value("enumval_new", "NEW"),
                value("enumval_old", "OLD"))), List.of(), List.of());
    }

    private List<SchemaChange> changes(SchemaDefinition published, SchemaDefinition draft) {
        return analyzer.analyze(published, draft, facts).changes();
    }

    @Test
    void removingWhatHoldsDataIsDestructiveAndAnEmptyRemovalIsSafe() {
        facts.records.put("ent_sale", 3L);
        facts.values.put("fld_code", true);
        facts.enumUsages.put("enumval_old", 2L);
        SchemaDefinition published = schema(List.of(BEFORE, entity("ent_empty")),
                List.of(enumeration("enum_st", value("enumval_new", "NEW"), value("enumval_old", "OLD"))),
                List.of(relation("rel_link", "ent_sale", "ent_empty", RelationType.MANY_TO_ONE)), List.of());
        facts.relationUsages.put("rel_link", 1L);
        EntityDefinition kept = entity("ent_sale", field("fld_qty", FieldType.INTEGER),
                enumField("fld_status", "enum_st"));
        SchemaDefinition draft = schema(List.of(kept), List.of(enumeration("enum_st", value("enumval_new", "NEW"))),
                List.of(), List.of());

        CompatibilityReport report = analyzer.analyze(published, draft, facts);
        assertThat(report.changes()).extracting(SchemaChange::type, SchemaChange::classification).containsExactly(
                tuple(ChangeType.ENUM_VALUE_REMOVED, ChangeClassification.DESTRUCTIVE),
                tuple(ChangeType.FIELD_REMOVED, ChangeClassification.DESTRUCTIVE),
                tuple(ChangeType.FIELD_REMOVED, ChangeClassification.SAFE),
                tuple(ChangeType.ENTITY_REMOVED, ChangeClassification.SAFE),
                tuple(ChangeType.RELATION_REMOVED, ChangeClassification.DESTRUCTIVE));
        assertThat(report.compatible()).isFalse();
        assertThat(report.hasDestructiveChanges()).isTrue();
        assertThat(report.changes().getFirst().details()).isEqualTo(Map.of("recordsUsingValue", 2L));
    }

    @Test
    void stricterFieldsNeedMigrationOnlyWhenRecordsExist() {
        EntityDefinition stricter = entity("ent_sale",
                field("fld_code", FieldType.STRING).withConstraints(true, true, null, 10, null, null),
                field("fld_note", FieldType.STRING).withConstraints(false, false, null, null, null, null),
                field("fld_qty", FieldType.INTEGER).withConstraints(false, false, null, null, null,
                        new BigDecimal("5")),
                enumField("fld_status", "enum_st"),
                field("fld_new", FieldType.DATE).withConstraints(true, false, null, null, null, null),
                field("fld_later", FieldType.DATE).withConstraints(true, false, null, null, null, null).deactivate());

        assertThat(analyzer.analyze(with(BEFORE), with(stricter), facts).compatible()).isTrue();

        facts.records.put("ent_sale", 4L);
        List<SchemaChange> changes = changes(with(BEFORE), with(stricter));
        assertThat(changes).extracting(SchemaChange::type, SchemaChange::classification).containsExactly(
                tuple(ChangeType.FIELD_MADE_REQUIRED, ChangeClassification.MIGRATION_REQUIRED),
                tuple(ChangeType.FIELD_MADE_UNIQUE, ChangeClassification.MIGRATION_REQUIRED),
                tuple(ChangeType.FIELD_CONSTRAINTS_TIGHTENED, ChangeClassification.MIGRATION_REQUIRED),
                tuple(ChangeType.FIELD_CONSTRAINTS_TIGHTENED, ChangeClassification.MIGRATION_REQUIRED),
                tuple(ChangeType.FIELD_ADDED, ChangeClassification.MIGRATION_REQUIRED),
                tuple(ChangeType.FIELD_ADDED, ChangeClassification.SAFE));
        assertThat(changes.getFirst().details()).isEqualTo(Map.of("existingRecords", 4L));

        EntityDefinition looser = stricter.replaceField(
                field("fld_code", FieldType.STRING).withConstraints(false, false, null, 20, null, null));
        List<SchemaChange> relaxed = changes(with(stricter), with(looser));
        assertThat(relaxed).extracting(SchemaChange::type, SchemaChange::classification).containsExactly(
                tuple(ChangeType.FIELD_MADE_OPTIONAL, ChangeClassification.SAFE),
                tuple(ChangeType.FIELD_UNIQUE_DROPPED, ChangeClassification.SAFE),
                tuple(ChangeType.FIELD_CONSTRAINTS_RELAXED, ChangeClassification.SAFE));
    }

    @Test
    void aTypeChangeIsJudgedByTheStoredValues() {
        EntityDefinition retyped = entity("ent_sale", field("fld_code", FieldType.INTEGER),
                field("fld_note", FieldType.DECIMAL), field("fld_qty", FieldType.STRING),
                enumField("fld_status", "enum_st"));
        facts.values.put("fld_code", true);
        facts.values.put("fld_qty", true);
        facts.inspections.put("fld_code", new FieldCompatibilityResult(7, 3, List.of("abc")));
        facts.inspections.put("fld_qty", new FieldCompatibilityResult(5, 0, List.of()));

        List<SchemaChange> changes = changes(with(BEFORE), with(retyped));
        assertThat(changes).extracting(SchemaChange::path, SchemaChange::classification).containsExactly(
                tuple("sale.code", ChangeClassification.MIGRATION_REQUIRED),
                tuple("sale.note", ChangeClassification.SAFE),
                tuple("sale.qty", ChangeClassification.SAFE));
        assertThat(changes.getFirst().message()).isEqualTo("3 of 10 stored value(s) cannot be read as INTEGER.");
        assertThat(changes.getFirst().details()).containsEntry("incompatibleSamples", List.of("abc"));
        assertThat(facts.inspected).containsExactlyInAnyOrder("fld_code", "fld_qty");
    }

    @Test
    void enumValuesAndRelationsFollowTheirRecords() {
        facts.enumUsages.put("enumval_old", 1L);
        facts.records.put("ent_sale", 2L);
        SchemaDefinition published = schema(List.of(BEFORE, entity("ent_client"), entity("ent_shop")),
                List.of(enumeration("enum_st", value("enumval_new", "NEW"), value("enumval_old", "OLD"))),
                List.of(relation("rel_client", "ent_sale", "ent_client", RelationType.MANY_TO_ONE)), List.of());
        SchemaDefinition draft = schema(published.entities(),
                List.of(enumeration("enum_st", value("enumval_new", "NEW").withCode("NOVO"),
                        value("enumval_old", "OLD").deactivate())),
                List.of(relation("rel_client", "ent_sale", "ent_shop", RelationType.MANY_TO_ONE),
                        relation("rel_shop", "ent_sale", "ent_shop", RelationType.MANY_TO_ONE).withRequired(true)),
                List.of());

        assertThat(changes(published, draft)).extracting(SchemaChange::type, SchemaChange::classification)
                .containsExactly(
                        tuple(ChangeType.ENUM_VALUE_CODE_CHANGED, ChangeClassification.SAFE),
                        tuple(ChangeType.ENUM_VALUE_DEACTIVATED, ChangeClassification.MIGRATION_REQUIRED),
                        tuple(ChangeType.RELATION_TARGET_CHANGED, ChangeClassification.MIGRATION_REQUIRED),
                        tuple(ChangeType.RELATION_ADDED, ChangeClassification.MIGRATION_REQUIRED));
    }

    @Test
    void rulesAreDescribedOnceAndNeverBlock() {
        SchemaDefinition published = schema(List.of(BEFORE), List.of(), List.of(), List.of(
                rule("rule_a", "ent_sale", equal("fld_code", "fld_code")),
                rule("rule_b", "ent_sale", equal("fld_code", "fld_code")),
                rule("rule_c", "ent_sale", equal("fld_code", "fld_code"))));
        SchemaDefinition draft = schema(List.of(BEFORE), List.of(), List.of(), List.of(
                rule("rule_a", "ent_sale", equal("fld_code", "fld_code"))
                        .withCondition(new RuleCondition("fld_note", null, "x")).deactivate(),
                rule("rule_b", "ent_sale", equal("fld_code", "fld_code")).rename("renamed_only"),
                rule("rule_c", "ent_sale", equal("fld_note", "fld_note")),
                rule("rule_d", "ent_sale", equal("fld_code", "fld_code"))));

        CompatibilityReport report = analyzer.analyze(published, draft, facts);
        assertThat(report.changes()).extracting(SchemaChange::type).containsExactly(
                ChangeType.RULE_DEACTIVATED, ChangeType.RULE_CHANGED, ChangeType.RULE_ADDED);
        assertThat(report.compatible()).isTrue();
    }

    @Test
    void aFirstPublicationIsAllSafeWithoutAskingForRecords() {
        facts.records.put("ent_sale", 9L);
        CompatibilityReport report = analyzer.analyze(null, with(BEFORE), facts);
        assertThat(report.compatible()).isTrue();
        assertThat(report.changes()).hasSize(6).allMatch(change -> change.classification() == ChangeClassification.SAFE);
        assertThat(facts.inspected).isEmpty();
    }

    /** Facts about stored records, set by each test. */
    private static final class Facts implements RecordFacts {
        final Map<String, Long> records = new HashMap<>();
        final Map<String, Boolean> values = new HashMap<>();
        final Map<String, Long> enumUsages = new HashMap<>();
        final Map<String, Long> relationUsages = new HashMap<>();
        final Map<String, FieldCompatibilityResult> inspections = new HashMap<>();
        final List<String> inspected = new java.util.ArrayList<>();

        @Override
        public long countRecords(EntityId entityId) {
            return records.getOrDefault(entityId.value(), 0L);
        }

        @Override
        public boolean hasValues(FieldId fieldId) {
            return values.getOrDefault(fieldId.value(), false);
        }

        @Override
        public FieldCompatibilityResult inspectFieldTypeChange(FieldId fieldId, FieldType targetType,
                                                               EnumDefinition targetEnum) {
            inspected.add(fieldId.value());
            return inspections.getOrDefault(fieldId.value(), FieldCompatibilityResult.EMPTY);
        }

        @Override
        public long countEnumValueUsages(EnumValueId enumValueId) {
            return enumUsages.getOrDefault(enumValueId.value(), 0L);
        }

        @Override
        public long countRelationUsages(RelationId relationId) {
            return relationUsages.getOrDefault(relationId.value(), 0L);
        }
    }
}
