package com.quanebex.metamodel.valueobject;

import java.util.Locale;

/**
 * The quantifier on a structural element.
 */
public enum Quantifier {

    /** No quantifier. */
    NONE,

    /** One or more occurrences. */
    AT_LEAST_ONE;

    /**
     * Parses a quantifier name case-insensitively; an absent/blank value maps
     * to {@link #NONE}.
     *
     * @param raw the quantifier name
     * @return the matching quantifier
     * @throws IllegalArgumentException if {@code raw} names no quantifier
     */
    public static Quantifier from(String raw) {
        if (raw == null || raw.isBlank()) {
            // An absent value means NONE rather than an error, unlike the other from parsers.
            return NONE;
        }
        // Unknown names throw IllegalArgumentException from valueOf.
        return Quantifier.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }
}
