/*
 * Counts existing values that fit or fail a target field type and keeps some failing values as
 * samples.
 */
package com.prilalix.domain.service;

import java.util.List;

/** Result of inspecting existing values against a target field type. */
public record FieldCompatibilityResult(
        long compatibleRecords,
        long incompatibleRecords,
        List<String> incompatibleSamples
) {

    public static final FieldCompatibilityResult EMPTY = new FieldCompatibilityResult(0, 0, List.of());

    public FieldCompatibilityResult {
        // Null samples become an empty list, and the stored list is unmodifiable.
        incompatibleSamples = List.copyOf(incompatibleSamples == null ? List.of() : incompatibleSamples);
    }

    public boolean hasIncompatibleData() {
        return incompatibleRecords > 0;
    }
}
