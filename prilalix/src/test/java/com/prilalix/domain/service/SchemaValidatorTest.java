/*
 * Exercises SchemaValidator against small schemas built with the Model helpers, checking the
 * codes, paths and messages of the issues it reports and whether each lands among errors or
 * warnings. Each test builds a SchemaDefinition from entities, enumerations, relations and rules,
 * then calls validate. It compares the result with containsExactly, so the order in which issues
 * are emitted is part of what is checked. The expected paths, such as booking.types for rule_types
 * on ent_booking, show that names are the ids without their prefix.
 */
package com.prilalix.domain.service;

import static com.prilalix.Model.entity;
import static com.prilalix.Model.enumField;
import static com.prilalix.Model.enumeration;
import static com.prilalix.Model.equal;
import static com.prilalix.Model.field;
import static com.prilalix.Model.ref;
import static com.prilalix.Model.relation;
import static com.prilalix.Model.rule;
import static com.prilalix.Model.schema;
import static com.prilalix.Model.value;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.RelationType;
import com.quanebex.metamodel.valueobject.RuleId;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {

    /**
     * JUnit creates a new test object for each test method, so every test gets its own validator.
     */
    private final SchemaValidator validator = new SchemaValidator();

    /**
     * Keeps the codes in report order, repeats included, so assertions can compare whole code
     * sequences.
     */
    private static List<String> codes(List<ValidationIssue> issues) {
        return issues.stream().map(ValidationIssue::code).toList();
    }

    @Test
    void anEnumWithoutValuesIsAnErrorOnlyWhileAFieldUsesIt() {
        // No field references this valueless enumeration, so it is expected to leave the report
        // valid and produce only a warning.
        SchemaDefinition unused = schema(List.of(entity("ent_a", field("fld_x", FieldType.STRING))),
                List.of(enumeration("enum_s")), List.of(), List.of());
        ValidationReport report = validator.validate(unused);
        assertThat(report.valid()).isTrue();
        assertThat(codes(report.warnings())).containsExactly("ENUM_WITHOUT_VALUES");

        // Now a field uses enum_s and its only value is deactivated, so the same code is expected
        // as an error. A deactivated value therefore counts as no value.
        SchemaDefinition used = schema(List.of(entity("ent_a", enumField("fld_s", "enum_s"))),
                List.of(enumeration("enum_s", value("enumval_a", "A").deactivate())), List.of(), List.of());
        assertThat(codes(validator.validate(used).errors())).containsExactly("ENUM_WITHOUT_VALUES");
    }

    @Test
    void fieldsReportMissingOrInactiveEnumsAndDuplicateNames() {
        // Built with the constructor so that one field list can mix several failing cases.
        // Renaming fld_y to X is what yields the duplicate name against fld_x.
        EntityDefinition entity = new EntityDefinition(entity("ent_a").id(), "a", null, true, true, List.of(
                enumField("fld_gone", "enum_missing"), enumField("fld_off", "enum_off"),
                field("fld_x", FieldType.STRING), field("fld_y", FieldType.STRING).rename("X"),
                field("fld_req", FieldType.DATE).withConstraints(true, false, null, null, null, null).deactivate()));
        // enum_off has a value but is deactivated as a whole, which separates ENUM_INACTIVE from
        // ENUM_WITHOUT_VALUES. enum_missing is never declared.
        ValidationReport report = validator.validate(schema(List.of(entity),
                List.of(enumeration("enum_off", value("enumval_a", "A")).deactivate()), List.of(), List.of()));
        // The inactive required DATE field only warns, while the other three problems are errors
        // in the order fld_gone, fld_off, then the clash.
        assertThat(codes(report.errors()))
                .containsExactly("ENUM_NOT_FOUND", "ENUM_INACTIVE", "DUPLICATE_FIELD_NAME");
        assertThat(codes(report.warnings())).containsExactly("REQUIRED_FIELD_INACTIVE");
    }

    @Test
    void relationsCheckTheirEndsAndShareTheFieldNamespace() {
        EntityDefinition source = entity("ent_source", field("fld_owner", FieldType.STRING));
        // ent_target exists but is inactive, ent_missing does not exist, and rel_dup2 is renamed
        // to dup so that it clashes with rel_dup.
        SchemaDefinition schema = schema(List.of(source, entity("ent_target").deactivate()), List.of(), List.of(
                relation("rel_owner", "ent_source", "ent_target", RelationType.MANY_TO_ONE),
                relation("rel_dup", "ent_source", "ent_missing", RelationType.MANY_TO_ONE),
                relation("rel_dup2", "ent_source", "ent_missing", RelationType.MANY_TO_ONE).rename("dup")),
                List.of());
        // Errors come in relation order. rel_owner hits an inactive target, and its name owner
        // collides with field fld_owner. rel_dup and rel_dup2 each report a missing target and
        // then a duplicate name, so both sides of the duplicate are flagged.
        assertThat(codes(validator.validate(schema).errors())).containsExactly(
                "RELATION_TARGET_INACTIVE", "RELATION_NAME_CONFLICT",
                "RELATION_TARGET_NOT_FOUND", "DUPLICATE_RELATION_NAME",
                "RELATION_TARGET_NOT_FOUND", "DUPLICATE_RELATION_NAME");

        // With the source inactive instead, the relation only warns. Using contains leaves other
        // warnings unchecked.
        SchemaDefinition inactiveSource = schema(List.of(entity("ent_source").deactivate(), entity("ent_target")),
                List.of(), List.of(relation("rel_r", "ent_source", "ent_target", RelationType.MANY_TO_ONE)), List.of());
        assertThat(codes(validator.validate(inactiveSource).warnings())).contains("RELATION_SOURCE_INACTIVE");
    }

    @Test
    void rulePredicatesResolveTheirElementsAndCheckTheirTypes() {
        EntityDefinition booking = entity("ent_booking", field("fld_when", FieldType.DATETIME),
                field("fld_minutes", FieldType.INTEGER), field("fld_name", FieldType.STRING),
                field("fld_day", FieldType.DATE));
        EntityDefinition hours = entity("ent_hours", field("fld_from", FieldType.TIME),
                field("fld_to", FieldType.DATETIME), field("fld_weekday", FieldType.STRING));
        // A dotted reference through the MANY_TO_ONE rel_hours resolves. The same reference
        // through the ONE_TO_MANY rel_many is expected to fail.
        SchemaDefinition schema = schema(List.of(booking, hours), List.of(), List.of(
                relation("rel_hours", "ent_booking", "ent_hours", RelationType.MANY_TO_ONE),
                relation("rel_many", "ent_booking", "ent_hours", RelationType.ONE_TO_MANY)), List.of(
                rule("rule_ok", "ent_booking", equal("fld_name", "fld_name"),
                        equal("rel_hours.fld_weekday", "fld_name")),
                rule("rule_types", "ent_booking", equal("fld_name", "fld_minutes")),
                rule("rule_many", "ent_booking", equal("rel_many.fld_weekday", "fld_name")),
                rule("rule_gone", "ent_booking", equal("fld_nothing", "fld_name")),
                rule("rule_off", "ent_booking", equal("fld_nothing", "fld_name")).deactivate(),
                rule("rule_orphan", "ent_missing", equal("fld_a", "fld_b")).deactivate()));
        // Only four errors: rule_ok passes and the inactive rule_off is skipped. The inactive
        // rule_orphan still reports its missing entity, with the raw id in its path since no
        // entity supplies a name.
        List<ValidationIssue> errors = validator.validate(schema).errors();
        assertThat(errors).extracting(ValidationIssue::path, ValidationIssue::code).containsExactly(
                tuple("booking.types", "RULE_TYPE_MISMATCH"),
                tuple("booking.many", "RULE_ELEMENT_NOT_FOUND"),
                tuple("booking.gone", "RULE_ELEMENT_NOT_FOUND"),
                tuple("ent_missing.orphan", "RULE_ENTITY_NOT_FOUND"));

        // hours.id() is passed alongside booking.id(), and the expected messages show fld_from and
        // fld_to being typed as the hours fields.
        RulePredicate within = RulePredicate.intervalWithin(ref("fld_when"), ref("fld_minutes"),
                ref("fld_from"), ref("fld_to"));
        RulePredicate weekday = RulePredicate.dayOfWeekEqual(ref("fld_day"), ref("fld_weekday"));
        RulePredicate intersect = RulePredicate.intervalsIntersect(ref("fld_name"), ref("fld_minutes"),
                ref("fld_from"), null);
        SchemaDefinition windows = schema(List.of(booking, hours), List.of(), List.of(), List.of(
                new RuleDefinition(RuleId.of("rule_w"), "w", booking.id(), null,
                        hours.id(), List.of(within, weekday, intersect), null, null, true)));
        // Messages follow predicate order. within rejects fld_to as DATETIME and weekday rejects a
        // STRING day. intersect reports both its STRING candidate start and its TIME target start,
        // while its null fourth reference adds no message.
        assertThat(validator.validate(windows).errors()).extracting(ValidationIssue::message).containsExactly(
                "o fim da janela precisa ser TIME; é DATETIME.",
                "O dia da semana precisa ser ENUM ou INTEGER; é STRING.",
                "o início do candidato precisa ser DATE ou DATETIME; é STRING.",
                "o início do alvo precisa ser DATE ou DATETIME; é TIME.");
    }
}
