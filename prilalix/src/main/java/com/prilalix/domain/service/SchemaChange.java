/*
 * Describes one schema change by its classification, change type, path, message and extra details,
 * with factories for safe changes and for changes with or without details.
 */
package com.prilalix.domain.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record SchemaChange(
        ChangeClassification classification,
        ChangeType type,
        String path,
        String message,
        Map<String, Object> details
) {

    public SchemaChange {
        // Null details become an empty map; copying into a LinkedHashMap keeps the iteration order
        // of the given map, and the wrapper makes the stored map read-only.
        details = Collections.unmodifiableMap(new LinkedHashMap<>(details == null ? Map.of() : details));
    }

    public static SchemaChange safe(ChangeType type, String path, String message) {
        return new SchemaChange(ChangeClassification.SAFE, type, path, message, Map.of());
    }

    public static SchemaChange of(ChangeClassification classification, ChangeType type, String path, String message) {
        return new SchemaChange(classification, type, path, message, Map.of());
    }

    public static SchemaChange of(ChangeClassification classification, ChangeType type, String path,
                                  String message, Map<String, Object> details) {
        return new SchemaChange(classification, type, path, message, details);
    }
}
