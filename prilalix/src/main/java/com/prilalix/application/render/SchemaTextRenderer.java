/*
 * Turns an application and one shape of its schema into line-oriented plain text: a header, then
 * every enum with its values, then every entity with its fields, relations and rules. render walks
 * the schema and hands each line to a private helper. The helpers turn ids into names by looking
 * them up in the same schema, and print the raw id when a lookup misses. The includeInactive flag
 * picks between the full and the active-only accessors at every level, and each inactive item that
 * is printed gets a trailing INACTIVE.
 */
package com.prilalix.application.render;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.Quantifier;

import java.util.ArrayList;
import java.util.List;

/** Renders a schema as plain text. */
public class SchemaTextRenderer {

        /**
         * stage is a caller-supplied label written into the header as it stands. With
         * includeInactive false, every level uses the schema's and entity's active-only accessors;
         * with it true, the full collections are walked.
         */
        public String render(Application application, SchemaDefinition schema, String stage,
                        boolean includeInactive) {
                StringBuilder out = new StringBuilder();
                out.append("Application: ").append(application.name()).append('\n');
                out.append("id: ").append(application.id()).append('\n');
                // The description line appears only when the description is non-null. An empty
                // description still prints "description: ".
                if (application.description() != null) {
                        out.append("description: ").append(application.description()).append('\n');
                }
                out.append("stage: ").append(stage)
                                .append(" | state: ").append(application.state())
                                .append(" | schemaRevision: ").append(application.schemaRevision())
                                .append('\n');

                // All enums are printed before any entity, each as a blank line followed by a
                // header line "Enum name [id]".
                for (EnumDefinition enumeration : (includeInactive ? schema.enums() : schema.activeEnums())) {
                        out.append('\n')
                                        .append("Enum ").append(enumeration.name())
                                        .append(" [").append(enumeration.id()).append(']');
                        if (!enumeration.active()) out.append(" INACTIVE");
                        out.append('\n');
                        // The flag also applies to the values inside each enum. With
                        // includeInactive true, the full ordered value list is used.
                        List<EnumValue> values = includeInactive ? enumeration.orderedValues() : enumeration.activeValues();
                        // The placeholder keeps an enum with no values from ending at its bare
                        // header line.
                        if (values.isEmpty()) out.append("- (no values)\n");
                        for (EnumValue value : values) {
                                out.append("- ").append(value.code());
                                // The label is printed only when it differs from the code. For
                                // example, code A with label "Alpha" gives `- A "Alpha" [id]`,
                                // while code A with label A gives `- A [id]`.
                                if (!value.label().equals(value.code())) {
                                        out.append(" \"").append(value.label()).append('"');
                                }
                                out.append(" [").append(value.id()).append(']');
                                if (!value.active()) out.append(" INACTIVE");
                                out.append('\n');
                        }
                }
                for (EntityDefinition entity : (includeInactive ? schema.entities() : schema.activeEntities())) {
                        out.append('\n').append("Entity ").append(entity.name())
                                        .append(" [").append(entity.id()).append(']');
                        if (!entity.crudEnabled()) out.append(" crud=off");
                        if (!entity.active()) out.append(" INACTIVE");
                        out.append('\n');

                        // Fields first, then the relations declared on this entity.
                        List<String> lines = new ArrayList<>();
                        for (FieldDefinition field : (includeInactive ? entity.fields() : entity.activeFields())) {
                                lines.add(renderField(schema, field));
                        }
                        // Relations are looked up on the schema by entity id, not read from the
                        // entity, and only relations declared on this entity are listed.
                        List<RelationDefinition> relations = includeInactive
                                        ? schema.relationsOf(entity.id())
                                        : schema.activeRelationsOf(entity.id());
                        for (RelationDefinition relation : relations) {
                                lines.add(renderRelation(schema, relation));
                        }
                        if (lines.isEmpty()) out.append("- (no fields)\n");
                        lines.forEach(line -> out.append("- ").append(line).append('\n'));

                        // Rules come after every "- " line of the entity and are marked with a "!
                        // " prefix instead.
                        List<RuleDefinition> rules = includeInactive
                                        ? schema.rulesOf(entity.id())
                                        : schema.activeRulesOf(entity.id());
                        for (RuleDefinition rule : rules) {
                                out.append("! ").append(renderRule(schema, entity, rule)).append('\n');
                        }
                }
                return out.toString();
        }

        /**
         * Builds one field line, for example "title: <type> required unique length(3..80) [id]",
         * optionally followed by INACTIVE.
         */
        private String renderField(SchemaDefinition schema, FieldDefinition field) {
                StringBuilder line = new StringBuilder();
                line.append(field.name()).append(": ");
                // ENUM fields show the referenced enum's name. If the schema has no enum with that
                // id, String.valueOf of the id is shown instead, which prints "null" when the id
                // is null.
                if (field.type() == FieldType.ENUM) {
                        String enumName = schema.findEnum(field.enumId())
                                        .map(EnumDefinition::name)
                                        .orElse(String.valueOf(field.enumId()));
                        line.append("ENUM(").append(enumName).append(')');
                } else {
                        line.append(field.type());
                }
                if (field.required()) line.append(" required");
                if (field.unique()) line.append(" unique");
                // An open bound prints as an empty side. For example, minLength 3 with no
                // maxLength gives " length(3..)".
                if (field.minLength() != null || field.maxLength() != null) {
                        line.append(" length(")
                                        .append(field.minLength() == null ? "" : field.minLength())
                                        .append("..")
                                        .append(field.maxLength() == null ? "" : field.maxLength())
                                        .append(')');
                }
                // The range bounds go through toPlainString, so a bound such as 1E+3 prints as
                // 1000 and never in exponent form.
                if (field.min() != null || field.max() != null) {
                        line.append(" range(")
                                        .append(field.min() == null ? "" : field.min().toPlainString())
                                        .append("..")
                                        .append(field.max() == null ? "" : field.max().toPlainString())
                                        .append(')');
                }
                line.append(" [").append(field.id()).append(']');
                if (!field.active()) line.append(" INACTIVE");
                return line.toString();
        }

        /**
         * Writes the rule as one line with fixed connector words: quantifier NONE prints "nenhum",
         * and any other quantifier prints "ao menos um". The target is the target entity's name,
         * or the raw id value if that entity is not found.
         */
        private String renderRule(SchemaDefinition schema, EntityDefinition candidate, RuleDefinition rule) {
                StringBuilder line = new StringBuilder();
                line.append("regra ").append(rule.name()).append(": ")
                                .append(rule.quantifier() == Quantifier.NONE ? "nenhum" : "ao menos um")
                                .append(" em ")
                                .append(schema.findEntity(rule.targetEntityId()).map(EntityDefinition::name)
                                                .orElse(rule.targetEntityId().value()))
                                .append(" com ");
                // The predicates are joined with " e ". An empty predicate list leaves nothing
                // after " com ".
                List<String> parts = new ArrayList<>();
                for (RulePredicate predicate : rule.predicates()) {
                        parts.add(renderPredicate(schema, candidate, rule, predicate));
                }
                line.append(String.join(" e ", parts));
                // The condition's element is treated as a direct reference and resolved on the
                // candidate entity. Operator EQUALS prints " = " and any other operator prints "
                // != ".
                if (rule.condition() != null) {
                        line.append(" quando ")
                                        .append(elementName(schema, candidate, ElementRef.of(rule.condition().elementId())))
                                        .append(rule.condition().operator() == RuleCondition.Operator.EQUALS ? " = " : " != ")
                                        .append(rule.condition().value());
                }
                line.append(" [").append(rule.id()).append(']');
                if (!rule.active()) line.append(" INACTIVE");
                return line.toString();
        }

        /**
         * Each predicate's left side is resolved on the candidate entity and its right side on the
         * rule's target entity. If the target entity is not in the schema, the candidate is used
         * in its place.
         */
        private String renderPredicate(SchemaDefinition schema, EntityDefinition candidate,
                                       RuleDefinition rule, RulePredicate predicate) {
                EntityDefinition target = schema.findEntity(rule.targetEntityId()).orElse(candidate);
                String left = elementName(schema, candidate, predicate.candidate());
                String right = elementName(schema, target, predicate.target());
                return switch (predicate.kind()) {
                        case EQUAL -> left + " = " + right;
                        // For INTERVALS_INTERSECT, each side is start plus an optional "+end", for
                        // example "start+end cruza begin+finish". For INTERVAL_WITHIN, the right
                        // side is written as start..end, and a null targetEnd shows "?" there.
                        case INTERVALS_INTERSECT -> left + duration(schema, candidate, predicate.candidateEnd())
                                        + " cruza " + right + duration(schema, target, predicate.targetEnd());
                        case INTERVAL_WITHIN -> left + duration(schema, candidate, predicate.candidateEnd())
                                        + " dentro de " + right + ".."
                                        + elementName(schema, target, predicate.targetEnd());
                        case DAY_OF_WEEK_EQUAL -> "dia de " + left + " = " + right;
                };
        }

        /**
         * A null reference yields an empty string, so an optional interval end simply drops out of
         * the line.
         */
        private String duration(SchemaDefinition schema, EntityDefinition entity, ElementRef reference) {
                return reference == null ? "" : "+" + elementName(schema, entity, reference);
        }

        /**
         * Turns a reference into a display name relative to the given entity, and returns "?" for
         * a null reference. An indirect reference gives "relation.element": the relation is found
         * among this entity's relations by id, and the element is resolved on that relation's
         * target entity. If either lookup misses, the raw element id follows the dot.
         */
        private String elementName(SchemaDefinition schema, EntityDefinition entity, ElementRef reference) {
                if (reference == null) return "?";
                if (!reference.isDirect()) {
                        // This recursive call wraps the relation id as a direct reference, so it
                        // returns the relation's name, or the raw id if no field or relation has
                        // that id.
                        String relation = elementName(schema, entity, ElementRef.of(reference.relationId()));
                        return schema.relationsOf(entity.id()).stream()
                                        .filter(candidate -> candidate.id().value().equals(reference.relationId()))
                                        .findFirst()
                                        .flatMap(candidate -> schema.findEntity(candidate.targetEntityId()))
                                        .map(related -> relation + "."
                                                        + elementName(schema, related, ElementRef.of(reference.elementId())))
                                        .orElse(relation + "." + reference.elementId());
                }
                // Fields are searched before relations, so if a field and a relation share an id,
                // the field name is shown. The search uses all fields, inactive ones included, so
                // references still resolve by name when includeInactive is false.
                return entity.fields().stream()
                                .filter(field -> field.id().value().equals(reference.elementId()))
                                .map(FieldDefinition::name)
                                .findFirst()
                                .or(() -> schema.relationsOf(entity.id()).stream()
                                                .filter(relation -> relation.id().value().equals(reference.elementId()))
                                                .map(RelationDefinition::name)
                                                .findFirst())
                                .orElse(reference.elementId());
        }

        /**
         * Builds one relation line, for example "customer: <type> -> Customer required [id]". The
         * target is named through entityName.
         */
        private String renderRelation(SchemaDefinition schema, RelationDefinition relation) {
                StringBuilder line = new StringBuilder();
                line.append(relation.name()).append(": ")
                                .append(relation.type()).append(" -> ")
                                .append(entityName(schema, relation.targetEntityId()));
                if (relation.required()) line.append(" required");
                line.append(" [").append(relation.id()).append(']');
                if (!relation.active()) line.append(" INACTIVE");
                return line.toString();
        }

        /**
         * Falls back to the raw id value when the schema has no entity with that id.
         */
        private String entityName(SchemaDefinition schema, EntityId entityId) {
                return schema.findEntity(entityId).map(EntityDefinition::name).orElse(entityId.value());
        }
}
