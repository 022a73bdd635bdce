package com.prilalix.adapter.out.persistence;

import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.RelationId;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.domain.service.FieldCompatibilityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * {@link RecordInspector} backed by SQLite. Record values are stored as a
 * JSON object keyed by element ID, so the checks use {@code json_*} functions.
 *
 * <p>Every element ID flows into a JSON path, so each one is validated against
 * the ID grammar first: a malformed ID gets a safe default instead of ever
 * reaching SQL.
 */
public class SqliteRecordInspectorAdapter implements RecordInspector {

    /**
     * One or more lowercase letters, an underscore, then lowercase letters or digits, e.g.
     * "abc_12x". Dots, quotes, brackets or uppercase would change the JSON path's meaning, so they
     * are rejected before any query.
     */
    private static final Pattern SAFE_ID = Pattern.compile("^[a-z]+_[0-9a-z]+$");

    /** Most incompatible values kept as samples. */
    private static final int MAX_SAMPLES = 5;

    private final JdbcTemplate jdbc;

    public SqliteRecordInspectorAdapter(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public long countRecords(EntityId entityId) {
        Long count = jdbc.queryForObject(
            "SELECT COUNT(*) FROM records WHERE entity_id = ? AND deleted_at IS NULL",
            Long.class, entityId.value());
        // Guards against a null result so callers always get a number.
        return count == null ? 0L : count;
    }

    @Override
    public boolean hasValues(FieldId fieldId) {
        if (!SAFE_ID.matcher(fieldId.value()).matches()) {
            return false; // a malformed id never reaches SQL.
        }
        Long count = jdbc.queryForObject(
            """
            SELECT COUNT(*) FROM records
            WHERE deleted_at IS NULL AND json_extract(values_json, ?) IS NOT NULL
            """,
            Long.class, jsonPath(fieldId.value()));
        // Absent keys and explicit nulls both read back as SQL NULL.
        return count != null && count > 0L;
    }

    @Override
    public FieldCompatibilityResult inspectFieldTypeChange(FieldId fieldId, FieldType targetType,
                                                           EnumDefinition targetEnum) {
        if (!SAFE_ID.matcher(fieldId.value()).matches()) {
            return FieldCompatibilityResult.EMPTY; // a malformed id never reaches SQL.
        }
        // The same path is bound twice because the placeholder appears in both the select list and
        // the filter.
        List<String> values = jdbc.queryForList(
            """
            SELECT json_extract(values_json, ?) AS value FROM records
            WHERE deleted_at IS NULL AND json_extract(values_json, ?) IS NOT NULL
            """,
            String.class, jsonPath(fieldId.value()), jsonPath(fieldId.value()));

        long compatible = 0;
        long incompatible = 0;
        List<String> samples = new ArrayList<>();
        // Every value is counted, but only the first MAX_SAMPLES incompatible ones, in query
        // order, are kept as samples. Values of an enum field hold enum value ids, so only ids of
        // the target enum are compatible with it.
        for (String value : values) {
            if (targetType.accepts(value) && (targetEnum == null
                    || targetEnum.values().stream().anyMatch(known -> known.id().value().equals(value)))) {
                compatible++;
            } else {
                incompatible++;
                if (samples.size() < MAX_SAMPLES) {
                    samples.add(value);
                }
            }
        }
        return new FieldCompatibilityResult(compatible, incompatible, samples);
    }

    @Override
    public long countEnumValueUsages(EnumValueId enumValueId) {
        // Matches any top-level value equal to the enum value ID under any key; json_each does not
        // descend into nested arrays or objects.
        Long count = jdbc.queryForObject(
            """
            SELECT COUNT(*) FROM records r
            WHERE r.deleted_at IS NULL AND EXISTS (
                SELECT 1 FROM json_each(r.values_json) v WHERE v.value = ?
            )
            """,
            Long.class, enumValueId.value());
        return count == null ? 0L : count;
    }

    @Override
    public long countRelationUsages(RelationId relationId) {
        // A record counts when it has a key equal to the relation ID with a non-null value; an
        // explicit JSON null reads back as SQL NULL.
        Long count = jdbc.queryForObject(
            """
            SELECT COUNT(*) FROM records r
            WHERE r.deleted_at IS NULL AND EXISTS (
                SELECT 1 FROM json_each(r.values_json) v
                WHERE v.key = ? AND v.value IS NOT NULL
            )
            """,
            Long.class, relationId.value());
        return count == null ? 0L : count;
    }

    /**
     * For example "abc_12x" becomes "$.abc_12x".
     */
    private String jsonPath(String elementId) {
        return "$." + elementId;
    }
}
