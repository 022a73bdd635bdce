package com.quanebex.transport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders for the JSON Schema fragments that describe tool arguments. Every builder returns a
 * read-only map that keeps its keys in insertion order, so {@code tools/list} shows them as built.
 */
public final class Schemas {

    private Schemas() {
    }

    /**
     * An object schema. The {@code properties} map is what the server reads to reject unknown
     * arguments; {@code required} is left out when empty.
     */
    public static Map<String, Object> object(Map<String, Object> properties, String... required) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        if (required.length > 0) {
            schema.put("required", List.of(required));
        }
        return Collections.unmodifiableMap(schema);
    }

    /** Property schemas by name, from alternating name and schema arguments, in the order given. */
    public static Map<String, Object> properties(Object... nameSchemaPairs) {
        if (nameSchemaPairs.length % 2 != 0) {
            throw new IllegalArgumentException("properties takes name and schema pairs");
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < nameSchemaPairs.length; i += 2) {
            properties.put((String) nameSchemaPairs[i], nameSchemaPairs[i + 1]);
        }
        return Collections.unmodifiableMap(properties);
    }

    public static Map<String, Object> string(String description) {
        return typed("string", description);
    }

    public static Map<String, Object> string(String description, int minLength, int maxLength) {
        Map<String, Object> schema = new LinkedHashMap<>(typed("string", description));
        schema.put("minLength", minLength);
        schema.put("maxLength", maxLength);
        return Collections.unmodifiableMap(schema);
    }

    public static Map<String, Object> bool(String description) {
        return typed("boolean", description);
    }

    public static Map<String, Object> integer(String description) {
        return typed("integer", description);
    }

    public static Map<String, Object> number(String description) {
        return typed("number", description);
    }

    /** A string restricted to the given values. */
    public static Map<String, Object> enumeration(String description, String... values) {
        Map<String, Object> schema = new LinkedHashMap<>(typed("string", description));
        schema.put("enum", List.of(values));
        return Collections.unmodifiableMap(schema);
    }

    public static Map<String, Object> stringArray(String description) {
        return objectArray(description, Map.of("type", "string"));
    }

    /** An array whose items follow {@code itemSchema}. */
    public static Map<String, Object> objectArray(String description, Map<String, Object> itemSchema) {
        Map<String, Object> schema = new LinkedHashMap<>(typed("array", description));
        schema.put("items", itemSchema);
        return Collections.unmodifiableMap(schema);
    }

    private static Map<String, Object> typed(String type, String description) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", type);
        schema.put("description", description);
        return Collections.unmodifiableMap(schema);
    }
}
