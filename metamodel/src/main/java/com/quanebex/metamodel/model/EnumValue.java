package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.valueobject.EnumValueId;

/**
 * Dependent entity of an {@link EnumDefinition}: one allowed value.
 *
 * <p>Stable identity is {@link #id()}; business identity is the {@link #code()} (unique per
 * enum). {@code label} and {@code position} are presentation metadata; a blank label
 * falls back to the code.
 */
public record EnumValue(
        EnumValueId id,
        String code,
        String label,
        boolean active,
        int position) {

    public EnumValue {
        if (id == null) {
            throw DomainException.invalid("enum value id is required");
        }
        // Validated before the label fallback below, so a defaulted label is always the trimmed
        // code.
        code = Names.requireIdentifier(code, "enum value code");
        label = (label == null || label.isBlank()) ? code : label.trim();
    }

    public static EnumValue create(EnumValueId id, String code, String label, int position) {
        return new EnumValue(id, code, label, true, position);
    }

    /**
     * The label is kept as is, so a label that had defaulted to the old code still shows the old
     * code.
     */
    public EnumValue withCode(String newCode) {
        return new EnumValue(id, newCode, label, active, position);
    }

    public EnumValue withLabel(String newLabel) {
        return new EnumValue(id, code, newLabel, active, position);
    }

    /**
     * Any int is accepted, including negatives and duplicates of other values' positions.
     */
    public EnumValue withPosition(int newPosition) {
        return new EnumValue(id, code, label, active, newPosition);
    }

    public EnumValue deactivate() {
        return new EnumValue(id, code, label, false, position);
    }

    public EnumValue activate() {
        return new EnumValue(id, code, label, true, position);
    }
}
