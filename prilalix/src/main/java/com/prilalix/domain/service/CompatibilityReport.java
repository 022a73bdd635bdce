/*
 * Wraps a list of schema changes, with compatible true only when no change has a classification
 * that blocks publication, so an empty list gives a compatible report.
 */
package com.prilalix.domain.service;

import java.util.List;

public record CompatibilityReport(boolean compatible, List<SchemaChange> changes) {

    public CompatibilityReport {
        changes = List.copyOf(changes == null ? List.of() : changes);
    }

    public static CompatibilityReport from(List<SchemaChange> changes) {
        // One MIGRATION_REQUIRED or DESTRUCTIVE change makes this false; the canonical constructor
        // does not recompute the flag.
        boolean compatible = changes.stream().noneMatch(c -> c.classification().blocksPublication());
        return new CompatibilityReport(compatible, changes);
    }

    public List<SchemaChange> blockingChanges() {
        return changes.stream().filter(c -> c.classification().blocksPublication()).toList();
    }

    public boolean hasDestructiveChanges() {
        return changes.stream().anyMatch(c -> c.classification() == ChangeClassification.DESTRUCTIVE);
    }
}
