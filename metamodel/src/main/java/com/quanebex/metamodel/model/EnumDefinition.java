/*
 * Holds an enumeration and its allowed values as an immutable record; each change builds a new
 * EnumDefinition through the validating constructor. Values are found by EnumValueId or by code
 * ignoring case. addValue and replaceValue keep codes unique ignoring case, inactive values
 * included. Display order comes from each value's position: activeValues and orderedValues sort by
 * it, and nextPosition gives the slot after the highest one in use.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.EnumValueId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Enumeration definition owning its values. Invariant: value codes are unique within the
 * enum and stable identity is the {@link EnumValueId}, never the code.
 */
public record EnumDefinition(
        EnumId id,
        String name,
        String description,
        boolean active,
        List<EnumValue> values) {

    public EnumDefinition {
        if (id == null) {
            throw DomainException.invalid("enum id is required");
        }
        name = Names.requireIdentifier(name, "enum name");
        description = Names.description(description);
        // A null list becomes empty. List.copyOf gives an unmodifiable copy and rejects null
        // elements.
        values = List.copyOf(values == null ? List.of() : values);
    }

    /** Creates an enum with no values (values are added afterwards). */
    public static EnumDefinition create(EnumId id, String name, String description) {
        // New enums start active and have no values.
        return new EnumDefinition(id, name, description, true, List.of());
    }

    public Optional<EnumValue> findValue(EnumValueId valueId) {
        // Linear scan by stable id, never by code.
        return values.stream().filter(v -> v.id().equals(valueId)).findFirst();
    }

    public EnumValue requireValue(EnumValueId valueId) {
        return findValue(valueId).orElseThrow(
                () -> DomainException.notFound(ErrorCode.ENUM_VALUE_NOT_FOUND, "EnumValue", valueId.value()));
    }

    public Optional<EnumValue> findValueByCode(String code) {
        // Codes compare ignoring case, so 'open' finds 'OPEN'. A null code matches nothing.
        return values.stream().filter(v -> Names.sameName(v.code(), code)).findFirst();
    }

    /** Active values, ordered by position (the public, offered options). */
    public List<EnumValue> activeValues() {
        // Inactive values are filtered out before sorting. The stream sort is stable, so values
        // with equal positions keep their list order.
        return values.stream()
                .filter(EnumValue::active)
                .sorted(Comparator.comparingInt(EnumValue::position))
                .toList();
    }

    /** All values ordered by position (including inactive ones for historical reads). */
    public List<EnumValue> orderedValues() {
        // Includes inactive values, so stored historical codes can still be shown in order.
        return values.stream().sorted(Comparator.comparingInt(EnumValue::position)).toList();
    }

    public int nextPosition() {
        // Returns one past the highest position, counting inactive values, or 0 for an empty enum.
        // Example: positions 0, 3 and 1 give 4, so gaps are never refilled.
        return values.stream().mapToInt(EnumValue::position).max().orElse(-1) + 1;
    }

    public EnumDefinition addValue(EnumValue value) {
        // Any existing value, active or not, with the same code ignoring case blocks the new one.
        // The error details name the clashing value's id.
        findValueByCode(value.code()).ifPresent(existing -> {
            throw new DomainException(
                    ErrorCode.DUPLICATE_ENUM_VALUE_CODE,
                    "enum '" + name + "' already has a value with code '" + value.code() + "'",
                    Map.of("enum", name, "code", value.code(),
                            "existingEnumValueId", existing.id().value()));
        });
        // The value is appended without reordering; display order comes only from position.
        var updated = new ArrayList<>(values);
        updated.add(value);
        return new EnumDefinition(id, name, description, active, updated);
    }

    public EnumDefinition replaceValue(EnumValue value) {
        // The value with the same id is skipped, so a value may keep its code or change only its
        // case. This check runs first, so an unknown id with a clashing code reports the duplicate
        // rather than ENUM_VALUE_NOT_FOUND.
        values.stream()
                .filter(v -> !v.id().equals(value.id()) && Names.sameName(v.code(), value.code()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_ENUM_VALUE_CODE,
                            "enum '" + name + "' already has a value with code '" + value.code() + "'",
                            Map.of("enum", name, "code", value.code(),
                                    "existingEnumValueId", conflict.id().value()));
                });
        // The value is swapped in place, so list order is kept and only the matching id changes.
        var updated = new ArrayList<EnumValue>(values.size());
        boolean found = false;
        for (EnumValue current : values) {
            if (current.id().equals(value.id())) {
                updated.add(value);
                found = true;
            } else {
                updated.add(current);
            }
        }
        // No value carried the id, so the method throws instead of silently doing nothing.
        if (!found) {
            throw DomainException.notFound(ErrorCode.ENUM_VALUE_NOT_FOUND, "EnumValue", value.id().value());
        }
        return new EnumDefinition(id, name, description, active, updated);
    }

    public EnumDefinition rename(String newName) {
        return new EnumDefinition(id, newName, description, active, values);
    }

    public EnumDefinition describedAs(String newDescription) {
        return new EnumDefinition(id, name, newDescription, active, values);
    }

    /**
     * Deactivating the enum leaves each value's own active flag unchanged.
     */
    public EnumDefinition deactivate() {
        return new EnumDefinition(id, name, description, false, values);
    }

    public EnumDefinition activate() {
        return new EnumDefinition(id, name, description, true, values);
    }
}
