package com.quanebex.metamodel.valueobject;

import java.util.Locale;

/**
 * The relation types a modeled relation may take.
 */
public enum RelationType {

    /** Many {@code from} entities relate to one {@code to} entity. */
    MANY_TO_ONE,

    /** One {@code from} entity relates to many {@code to} entities. */
    ONE_TO_MANY;

    /**
     * Parses a relation type case-insensitively.
     *
     * @param raw the relation type name
     * @return the matching constant
     * @throws IllegalArgumentException if {@code raw} is blank or not a known type
     */
    public static RelationType from(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("relation type must not be blank");
        }
        // The name is trimmed and upper-cased with the root locale. Unknown names throw
        // IllegalArgumentException from valueOf.
        return RelationType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the relation type seen from the other endpoint. A many-to-one link
     * is a one-to-many link when viewed from the other side.
     *
     * @return the inverse relation type
     */
    public RelationType inverse() {
        // With only two constants, anything other than MANY_TO_ONE maps to MANY_TO_ONE, and
        // inverting twice gives the original. A new constant would need its own branch.
        return this == MANY_TO_ONE ? ONE_TO_MANY : MANY_TO_ONE;
    }
}
