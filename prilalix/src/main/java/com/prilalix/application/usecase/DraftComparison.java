package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.SchemaDefinition;

import java.util.Optional;

/** Whether the Draft differs from the active Published definition. */
final class DraftComparison {

    private DraftComparison() {
    }

    static boolean hasChanges(SchemaDefinition draft, Optional<SchemaDefinition> published) {
        if (published.isEmpty()) {
            // First publication: any content at all is a change.
            return !draft.isEmpty();
        }
        // Only entities, enums, relations and rules are compared, so a Draft that differs from the
        // Published definition in any other property counts as unchanged.
        SchemaDefinition active = published.get();
        return !draft.entities().equals(active.entities())
                || !draft.enums().equals(active.enums())
                || !draft.relations().equals(active.relations())
                || !draft.rules().equals(active.rules());
    }
}
