/*
 * Wraps the arguments JSON of one tool call and reads named fields as strings, booleans, integers,
 * decimals, identifiers, enums, lists and nested objects. The constructor checks field names
 * against an allowed set before any accessor runs, so an unknown name fails construction. Absent
 * fields and explicit JSON null are treated alike: optional readers yield null, a fallback or an
 * empty collection, and required readers report a missing argument. A value of the wrong type
 * raises a DomainException with INVALID_ARGUMENT and the argument name in its details. Nested
 * objects are read through further instances that have their own allowed keys.
 */
package com.quanebex.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Typed, tolerant access to the {@code arguments} of a tool call.
 *
 * <p>The accessors never throw on a missing optional field, but malformed values raise
 * {@link ErrorCode#INVALID_ARGUMENT}.
 */
public class ToolArguments {

    private final JsonNode node;
    private final Set<String> allowedNames;

    public ToolArguments(JsonNode node, Set<String> allowedNames) {
        // A null or JSON-null node becomes NullNode, whose get returns null for every name, so the
        // accessors need no null checks and act as if every field were absent.
        this.node = node == null || node.isNull() ? NullNode.getInstance() : node;
        this.allowedNames = allowedNames;
        rejectUnknownNames();
    }

    /**
     * Rejects the names a tool does not declare, when a non-empty set of allowed names is given.
     */
    private void rejectUnknownNames() {
        // A non-object node has no names to check, and an empty allowed set turns the check off,
        // so any name is accepted.
        if (!node.isObject() || allowedNames.isEmpty()) {
            return;
        }
        List<String> unknown = new java.util.ArrayList<>();
        Iterator<String> fieldNames = node.fieldNames();
        while (fieldNames.hasNext()) {
            String name = fieldNames.next();
            if (!allowedNames.contains(name)) {
                unknown.add(name);
            }
        }
        if (!unknown.isEmpty()) {
            // All unknown names are collected before throwing. For example, {x, y} checked against
            // allowed {a} reports 'unknown argument(s): x, y', with the accepted names in the
            // details.
            throw new DomainException(
                    ErrorCode.INVALID_ARGUMENT,
                    "unknown argument(s): " + String.join(", ", unknown),
                    java.util.Map.of("unknownArguments", unknown, "accepted", List.copyOf(allowedNames)));
        }
    }

    private JsonNode value(String name) {
        JsonNode value = node.get(name);
        // JSON null counts as absent, so has returns false for it while hasKey returns true.
        return value == null || value.isNull() ? null : value;
    }

    public String requireString(String name) {
        String value = optionalString(name);
        if (value == null) {
            throw missing(name);
        }
        return value;
    }

    public String optionalString(String name) {
        JsonNode value = value(name);
        if (value == null) {
            return null;
        }
        if (!value.isTextual()) {
            throw invalid(name, "must be a string");
        }
        // Trimming comes before the emptiness check: '  abc ' yields 'abc' and '   ' yields null,
        // which requireString then reports as missing.
        String text = value.asText().trim();
        return text.isEmpty() ? null : text;
    }

    public boolean booleanOr(String name, boolean fallback) {
        Boolean value = nullableBoolean(name);
        return value == null ? fallback : value;
    }

    /** Returns {@code null} when the argument is absent or null. */
    public Boolean nullableBoolean(String name) {
        JsonNode value = value(name);
        if (value == null) {
            return null;
        }
        if (!value.isBoolean()) {
            throw invalid(name, "must be true or false");
        }
        return value.asBoolean();
    }

    public Integer nullableInteger(String name) {
        JsonNode value = value(name);
        if (value == null) {
            return null;
        }
        // Any whole JSON number within int range passes. A string such as "5", a fraction such as
        // 2.7, or 3000000000, is rejected.
        if (!value.canConvertToInt() || !value.canConvertToExactIntegral()) {
            throw invalid(name, "must be an integer");
        }
        return value.asInt();
    }

    public BigDecimal nullableDecimal(String name) {
        JsonNode value = value(name);
        if (value == null) {
            return null;
        }
        try {
            // Strings are accepted too after trimming, so " 12.5 " gives 12.5. A boolean's text is
            // not numeric and fails as invalid.
            return value.isNumber() ? value.decimalValue() : new BigDecimal(value.asText().trim());
        } catch (NumberFormatException exception) {
            throw invalid(name, "must be a number");
        }
    }

    // ---- Identifiers ----

    public <T> T requireId(String name, Function<String, T> factory) {
        return toId(name, requireString(name), factory);
    }

    public <T> T optionalId(String name, Function<String, T> factory) {
        String raw = optionalString(name);
        return raw == null ? null : toId(name, raw, factory);
    }

    private <T> T toId(String name, String raw, Function<String, T> factory) {
        try {
            // The factory receives the trimmed string. Only IllegalArgumentException becomes an
            // invalid-argument error; any other exception propagates.
            return factory.apply(raw);
        } catch (IllegalArgumentException exception) {
            throw invalid(name, "is not a valid identifier");
        }
    }

    // ---- Enums ----

    public <E extends Enum<E>> E requireEnum(String name, Function<String, E> factory) {
        return toEnum(name, requireString(name), factory);
    }

    public <E extends Enum<E>> E optionalEnum(String name, Function<String, E> factory) {
        String raw = optionalString(name);
        return raw == null ? null : toEnum(name, raw, factory);
    }

    private <E extends Enum<E>> E toEnum(String name, String raw, Function<String, E> factory) {
        try {
            // The value is upper-cased with Locale.ROOT before lookup, so 'pending' resolves a
            // constant named PENDING, while the error message quotes the trimmed value as sent.
            return factory.apply(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(name, "does not accept the value '" + raw + "'");
        }
    }

    // ---- Arrays and nested objects ----

    public List<String> stringList(String name) {
        JsonNode value = value(name);
        if (value == null) {
            return List.of();
        }
        if (!value.isArray()) {
            throw invalid(name, "must be an array of strings");
        }
        // Unlike optionalString, items are neither trimmed nor dropped when empty, and a null item
        // is rejected as not a string.
        List<String> values = new java.util.ArrayList<>();
        value.forEach(item -> {
            if (!item.isTextual()) {
                throw invalid(name, "must contain only strings");
            }
            values.add(item.asText());
        });
        return values;
    }

    public List<java.util.Map<String, Object>> objectList(String name, Set<String> allowedKeys) {
        JsonNode value = value(name);
        if (value == null) {
            return List.of();
        }
        if (!value.isArray()) {
            throw invalid(name, "must be an array of objects");
        }
        List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
        value.forEach(item -> {
            if (!item.isObject()) {
                throw invalid(name, "must contain only objects");
            }
            // Building the nested reader rejects keys outside allowedKeys. With an empty set
            // nothing is rejected and nothing is copied, so each item becomes an empty map.
            ToolArguments nested = new ToolArguments(item, allowedKeys);
            java.util.Map<String, Object> read = new java.util.LinkedHashMap<>();
            allowedKeys.forEach(key -> {
                // A key present with JSON null is kept as a null entry, and entries follow the
                // iteration order of allowedKeys. Example: allowed {a, b} and item {"a": 7, "b":
                // null} give {a="7", b=null}.
                if (nested.hasKey(key)) {
                    read.put(key, nested.rawValue(key));
                }
            });
            items.add(read);
        });
        return items;
    }

    public boolean has(String name) {
        return value(name) != null;
    }

    /** True when the field is actually present in the request, even if set to {@code null}. */
    public boolean hasKey(String name) {
        return node.isObject() && node.has(name);
    }

    public Object rawValue(String name) {
        return plain(value(name));
    }

    private Object plain(JsonNode value) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isArray()) {
            List<Object> items = new java.util.ArrayList<>();
            value.forEach(item -> items.add(plain(item)));
            return items;
        }
        if (value.isNumber()) {
            // Numbers become plain decimal strings without exponent notation; booleans and strings
            // fall through to asText.
            return value.decimalValue().toPlainString();
        }
        return value.asText();
    }

    public java.util.Map<String, Object> object(String name, Set<String> allowedKeys) {
        JsonNode value = value(name);
        if (value == null) {
            // An absent or null argument yields an immutable empty map, which cannot be modified.
            return java.util.Map.of();
        }
        if (!value.isObject()) {
            throw invalid(name, "must be an object");
        }
        // The same nested check as in objectList applies: keys outside allowedKeys fail here, and
        // only allowed keys present in the request are copied.
        ToolArguments nested = new ToolArguments(value, allowedKeys);
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (String key : allowedKeys) {
            if (nested.hasKey(key)) {
                values.put(key, nested.rawValue(key));
            }
        }
        return values;
    }

    // ---- Errors ----

    private DomainException missing(String name) {
        // Both error builders return the exception rather than throw it, so callers write throw
        // missing(name); the details name the argument for the client.
        return new DomainException(ErrorCode.INVALID_ARGUMENT, "the argument '" + name + "' is required",
                java.util.Map.of("argument", name));
    }

    private DomainException invalid(String name, String reason) {
        return new DomainException(ErrorCode.INVALID_ARGUMENT, "the argument '" + name + "' " + reason,
                java.util.Map.of("argument", name));
    }
}
