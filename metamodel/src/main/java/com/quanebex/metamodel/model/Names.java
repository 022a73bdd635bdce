/*
 * Shared validation and comparison for metamodel names: identifiers, application titles, optional
 * descriptions and case-insensitive matching. Each validator trims its input and throws
 * DomainException with INVALID_NAME on failure. The record constructors call these on every
 * construction, including copies made by the update methods.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.Locale;
import java.util.regex.Pattern;

/** Shared name validation rules for metamodel elements. */
public final class Names {

    /** Identifier-like names: start with a letter or underscore, then letters/digits/underscores. */
    private static final Pattern IDENTIFIER = Pattern.compile("^[\\p{L}_][\\p{L}\\p{N}_]{0,63}$");

    /**
     * Lengths are measured with String.length after trimming, so they count UTF-16 chars.
     */
    private static final int MAX_TITLE_LENGTH = 120;
    private static final int MAX_DESCRIPTION_LENGTH = 1000;

    private Names() {
    }

    /** Validates a stable identifier (entity, field, enum, relation names). */
    public static String requireIdentifier(String raw, String what) {
        // Null counts as blank, and the trimmed value is returned, so '  order_id ' becomes
        // 'order_id'. The pattern allows one leading letter or underscore and up to 63 more chars,
        // 64 in all, with Unicode letters and digits accepted.
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            throw new DomainException(ErrorCode.INVALID_NAME, what + " must not be blank");
        }
        if (!IDENTIFIER.matcher(value).matches()) {
            throw new DomainException(ErrorCode.INVALID_NAME,
                    what + " must start with a letter and contain only letters, digits or underscores: '"
                            + value + "'");
        }
        return value;
    }

    /** Validates a human-facing title (application names). */
    public static String requireTitle(String raw, String what) {
        // Titles take any characters, so spaces and punctuation are fine, but at most 120 after
        // trimming.
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            throw new DomainException(ErrorCode.INVALID_NAME, what + " must not be blank");
        }
        if (value.length() > MAX_TITLE_LENGTH) {
            throw new DomainException(ErrorCode.INVALID_NAME,
                    what + " must be at most " + MAX_TITLE_LENGTH + " characters");
        }
        return value;
    }

    /** Validates an optional description. */
    public static String description(String raw) {
        // Null and whitespace-only input both become null, so a blank description is never stored.
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.length() > MAX_DESCRIPTION_LENGTH) {
            throw new DomainException(ErrorCode.INVALID_NAME,
                    "description must be at most " + MAX_DESCRIPTION_LENGTH + " characters");
        }
        return value;
    }

    /** Case-insensitive equality for name uniqueness checks. */
    public static boolean sameName(String a, String b) {
        // Null on either side is never equal, not even null against null. Locale.ROOT keeps the
        // case mapping the same whatever the default locale is.
        return a != null && b != null && a.toLowerCase(Locale.ROOT)
                .equals(b.toLowerCase(Locale.ROOT));
    }
}
