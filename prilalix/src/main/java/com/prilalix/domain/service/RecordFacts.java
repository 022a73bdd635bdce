package com.prilalix.domain.service;

import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.RelationId;

/**
 * Facts about existing records that the domain model cannot know by itself
 * (how many records exist, which fields already hold values, whether a value
 * is still referenced somewhere).
 */
public interface RecordFacts {

    /** Total number of records of the entity. */
    long countRecords(EntityId entityId);

    /** Whether any record holds a value (non-null) for the field. */
    boolean hasValues(FieldId fieldId);

    /**
     * How many existing values would be incompatible with the target type and, when the target is
     * an enum ({@code targetEnum} not null), with that enum's values.
     */
    FieldCompatibilityResult inspectFieldTypeChange(FieldId fieldId, FieldType targetType, EnumDefinition targetEnum);

    /** How many records still use this enum value. */
    long countEnumValueUsages(EnumValueId enumValueId);

    /** How many records still use this relation. */
    long countRelationUsages(RelationId relationId);

    /** Fallback that never reports data — for contexts without access to records. */
    RecordFacts NONE = new RecordFacts() {
        // Every method answers as if no records exist. Counts are zero, hasValues is false and
        // type inspection is empty, so checks that depend on data find nothing to protect.
        @Override
        public long countRecords(EntityId entityId) {
            return 0;
        }

        @Override
        public boolean hasValues(FieldId fieldId) {
            return false;
        }

        @Override
        public FieldCompatibilityResult inspectFieldTypeChange(FieldId fieldId, FieldType targetType,
                                                               EnumDefinition targetEnum) {
            // EMPTY has zero compatible and zero incompatible records, so hasIncompatibleData() is
            // false and a type change looks free of conflicts.
            return FieldCompatibilityResult.EMPTY;
        }

        @Override
        public long countEnumValueUsages(EnumValueId enumValueId) {
            return 0;
        }

        @Override
        public long countRelationUsages(RelationId relationId) {
            return 0;
        }
    };
}
