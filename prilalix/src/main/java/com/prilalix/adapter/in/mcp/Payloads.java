/*
 * Static helpers that flatten domain models and application-layer results into nested
 * LinkedHashMap and List values, which Jackson then serializes for the REST and MCP surfaces.
 * LinkedHashMap keeps insertion order, so keys reach the JSON in the order they are put. Helpers
 * for nested levels take the parent ids as strings from the caller and write them first, so each
 * view names its own place in the tree. Optional attributes are added only when non-null (or
 * non-empty), so a missing key means "unset" rather than a JSON null. Enum-typed attributes are
 * written with name(), timestamps and predicate operands with toString(), and min/max with
 * toPlainString().
 */
package com.prilalix.adapter.in.mcp;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.RulePredicate;
import com.prilalix.application.result.ApplicationResult;
import com.prilalix.application.result.CompatibilityResult;
import com.prilalix.application.result.PublicationResult;
import com.prilalix.application.result.ValidationResult;
import com.prilalix.domain.service.SchemaChange;
import com.prilalix.domain.service.ValidationIssue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders application-layer results into JSON views.
 *
 * <p>The REST surface returns these maps as JSON bodies. Identifiers appear under the keys
 * {@code applicationId} (and {@code entityId}/{@code fieldId}/... per level).
 */
public final class Payloads {

    /**
     * Private constructor: the class only holds static methods and is never instantiated.
     */
    private Payloads() {
    }

    /**
     * Detailed view that combines the model's own attributes with the counts and draft flag that
     * the use case computed and placed on the result.
     */
    public static Map<String, Object> application(ApplicationResult result) {
        Application application = result.application();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", application.id().value());
        payload.put("name", application.name());
        if (application.description() != null) {
            payload.put("description", application.description());
        }
        payload.put("state", application.state().name());
        payload.put("schemaRevision", application.schemaRevision().value());
        payload.put("entities", result.entityCount());
        payload.put("enums", result.enumCount());
        payload.put("relations", result.relationCount());
        // The result's hasDraftChanges is exposed under the key hasUnpublishedChanges.
        payload.put("hasUnpublishedChanges", result.hasDraftChanges());
        // createdAt and updatedAt are dereferenced without a null check, so they must be present.
        // publishedAt, by contrast, is omitted until the application has one.
        payload.put("createdAt", application.createdAt().toString());
        payload.put("updatedAt", application.updatedAt().toString());
        if (application.publishedAt() != null) {
            payload.put("publishedAt", application.publishedAt().toString());
        }
        return payload;
    }

    /**
     * Compact application view for listings — {@link #application(ApplicationResult)} is the detailed view.
     */
    public static Map<String, Object> applicationSummary(Application application) {
        // Compact form used by the list route: only the id, name, state and revision, without
        // description, counts or timestamps.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", application.id().value());
        payload.put("name", application.name());
        payload.put("state", application.state().name());
        payload.put("schemaRevision", application.schemaRevision().value());
        return payload;
    }

    /**
     * The application id is passed in as a plain string, not taken from the entity, so the caller
     * decides what identifier is echoed.
     */
    public static Map<String, Object> entity(String applicationId, EntityDefinition entity) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("entityId", entity.id().value());
        payload.put("name", entity.name());
        if (entity.description() != null) {
            payload.put("description", entity.description());
        }
        payload.put("crudEnabled", entity.crudEnabled());
        payload.put("active", entity.active());
        return payload;
    }

    public static Map<String, Object> field(String applicationId, String entityId, FieldDefinition field) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("entityId", entityId);
        payload.put("fieldId", field.id().value());
        payload.put("name", field.name());
        if (field.description() != null) {
            payload.put("description", field.description());
        }
        payload.put("type", field.type().name());
        payload.put("required", field.required());
        payload.put("unique", field.unique());
        // minLength and maxLength are null-checked, so they are boxed values; a field with no
        // length limits simply has no such keys.
        if (field.minLength() != null) {
            payload.put("minLength", field.minLength());
        }
        if (field.maxLength() != null) {
            payload.put("maxLength", field.maxLength());
        }
        // min and max are written as strings with toPlainString, which keeps their exact digits
        // and never uses exponent notation: a value of 1E+3 renders as "1000".
        if (field.min() != null) {
            payload.put("min", field.min().toPlainString());
        }
        if (field.max() != null) {
            payload.put("max", field.max().toPlainString());
        }
        if (field.enumId() != null) {
            payload.put("enumId", field.enumId().value());
        }
        payload.put("active", field.active());
        return payload;
    }

    public static Map<String, Object> enumDefinition(String applicationId, EnumDefinition enumDefinition) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("enumId", enumDefinition.id().value());
        payload.put("name", enumDefinition.name());
        if (enumDefinition.description() != null) {
            payload.put("description", enumDefinition.description());
        }
        payload.put("active", enumDefinition.active());
        // Values follow the order of orderedValues. Each is rendered by enumValueEntry, which
        // carries no parent ids because they already sit on the enclosing map.
        payload.put("values", enumDefinition.orderedValues().stream().map(Payloads::enumValueEntry).toList());
        return payload;
    }

    public static Map<String, Object> enumValue(String applicationId, String enumId, EnumValue value) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("enumId", enumId);
        // putAll runs after the parent ids are put, so the key order is applicationId, enumId,
        // then the value's own keys; this keeps the standalone view consistent with the nested
        // one.
        payload.putAll(enumValueEntry(value));
        return payload;
    }

    private static Map<String, Object> enumValueEntry(EnumValue value) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("enumValueId", value.id().value());
        payload.put("code", value.code());
        payload.put("label", value.label());
        payload.put("position", value.position());
        payload.put("active", value.active());
        return payload;
    }

    public static Map<String, Object> relation(String applicationId, RelationDefinition relation) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("relationId", relation.id().value());
        payload.put("name", relation.name());
        payload.put("sourceEntityId", relation.sourceEntityId().value());
        payload.put("targetEntityId", relation.targetEntityId().value());
        payload.put("type", relation.type().name());
        payload.put("required", relation.required());
        payload.put("active", relation.active());
        return payload;
    }

    public static Map<String, Object> rule(String applicationId, RuleDefinition rule) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", applicationId);
        payload.put("ruleId", rule.id().value());
        payload.put("name", rule.name());
        payload.put("entityId", rule.entityId().value());
        payload.put("quantifier", rule.quantifier().name());
        payload.put("targetEntityId", rule.targetEntityId().value());
        // Each predicate is rendered by predicate(); a rule with no predicates yields an empty
        // list, not a missing key.
        payload.put("predicates", rule.predicates().stream().map(Payloads::predicate).toList());
        // The condition is nested under appliesWhen only when present. Its value is copied as-is,
        // with no null check or conversion.
        if (rule.condition() != null) {
            Map<String, Object> condition = new LinkedHashMap<>();
            condition.put("elementId", rule.condition().elementId());
            condition.put("operator", rule.condition().operator().name());
            condition.put("value", rule.condition().value());
            payload.put("appliesWhen", condition);
        }
        if (rule.message() != null) {
            payload.put("message", rule.message());
        }
        payload.put("active", rule.active());
        return payload;
    }

    private static Map<String, Object> predicate(RulePredicate predicate) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("kind", predicate.kind().name());
        // candidate and target are written through toString and are always present. candidateEnd
        // and targetEnd are added only when non-null.
        payload.put("candidate", predicate.candidate().toString());
        if (predicate.candidateEnd() != null) {
            payload.put("candidateEnd", predicate.candidateEnd().toString());
        }
        payload.put("target", predicate.target().toString());
        if (predicate.targetEnd() != null) {
            payload.put("targetEnd", predicate.targetEnd().toString());
        }
        return payload;
    }

    public static Map<String, Object> validation(ValidationResult result) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", result.applicationId().value());
        // valid is taken from the result as reported, not recomputed from the lists. errors and
        // warnings are always present, possibly as empty lists.
        payload.put("valid", result.valid());
        payload.put("errors", result.report().errors().stream().map(Payloads::issue).toList());
        payload.put("warnings", result.report().warnings().stream().map(Payloads::issue).toList());
        return payload;
    }

    private static Map<String, Object> issue(ValidationIssue issue) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", issue.code());
        payload.put("path", issue.path());
        payload.put("message", issue.message());
        return payload;
    }

    public static Map<String, Object> compatibility(CompatibilityResult result) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("applicationId", result.applicationId().value());
        payload.put("compatible", result.compatible());
        payload.put("firstPublication", result.firstPublication());
        // Every change in the report is listed, each rendered by change().
        payload.put("changes", result.report().changes().stream().map(Payloads::change).toList());
        List<SchemaChange> blocking = result.report().blockingChanges();
        // blockingChanges is a count, not a list, and appears only when at least one exists: two
        // blocking changes give "blockingChanges": 2, while none leaves the key out.
        if (!blocking.isEmpty()) {
            payload.put("blockingChanges", blocking.size());
        }
        return payload;
    }

    /**
     * Public, unlike the other per-item helpers, so callers outside this class can render a single
     * change; details is added only when non-empty.
     */
    public static Map<String, Object> change(SchemaChange change) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("classification", change.classification().name());
        payload.put("type", change.type().name());
        payload.put("path", change.path());
        payload.put("message", change.message());
        if (!change.details().isEmpty()) {
            payload.put("details", change.details());
        }
        return payload;
    }

    public static Map<String, Object> publication(PublicationResult result) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("published", result.published());
        payload.put("applicationId", result.applicationId().value());
        payload.put("previousSchemaRevision", result.previousSchemaRevision());
        payload.put("schemaRevision", result.schemaRevision());
        // publishedAt is dereferenced without a check, so every publication result must carry a
        // timestamp.
        payload.put("publishedAt", result.publishedAt().toString());
        PublicationResult.PublishedStructureSummary summary = result.summary();
        // The structure counts are grouped under a nested "summary" object instead of sitting flat
        // on the top level.
        Map<String, Object> structure = new LinkedHashMap<>();
        structure.put("entities", summary.entities());
        structure.put("fields", summary.fields());
        structure.put("enums", summary.enums());
        structure.put("enumValues", summary.enumValues());
        structure.put("relations", summary.relations());
        structure.put("crudEnabledEntities", summary.crudEnabledEntities());
        payload.put("summary", structure);
        return payload;
    }
}
