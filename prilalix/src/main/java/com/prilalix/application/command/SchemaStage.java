/*
 * Parses schema stages from text, defaulting null or blank input to DRAFT.
 */
package com.prilalix.application.command;

import java.util.Locale;

public enum SchemaStage {
    DRAFT,
    PUBLISHED;

    public static SchemaStage from(String raw) {
        if (raw == null || raw.isBlank()) {
            return DRAFT;
        }
        // Trims and upper-cases first, so " published " gives PUBLISHED; unknown names throw
        // IllegalArgumentException.
        return SchemaStage.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }
}
