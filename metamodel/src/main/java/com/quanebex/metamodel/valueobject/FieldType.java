package com.quanebex.metamodel.valueobject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * The built-in field types.
 *
 * <p>The {@link #accepts(Object)} method is a lenient check: a field accepts a
 * value it can read or convert, and rejects only a value that cannot be parsed
 * as this type.
 */
public enum FieldType {

    /** Text. */
    STRING(true, false, false),
    /** Whole numbers. */
    INTEGER(false, true, true),
    /** Arbitrary decimal numbers. */
    DECIMAL(false, true, false),
    /** Monetary amounts (treated as decimals). */
    MONEY(false, true, false),
    /** {@code true}/{@code false}. */
    BOOLEAN(false, false, false),
    /** Calendar dates (ISO-8601 {@code yyyy-MM-dd}). */
    DATE(false, false, false),
    /** Times of day (ISO-8601). */
    TIME(false, false, false),
    /** Date-times (ISO-8601 offset date-time). */
    DATETIME(false, false, false),
    /** A single value drawn from an enum definition. */
    ENUM(false, false, false);

    private final boolean supportsLength;
    private final boolean supportsRange;
    private final boolean supportsUnique;

    FieldType(boolean supportsLength, boolean supportsRange, boolean supportsUnique) {
        this.supportsLength = supportsLength;
        this.supportsRange = supportsRange;
        this.supportsUnique = supportsUnique;
    }

    /**
     * Parses a type name case-insensitively into its enum constant.
     *
     * @param raw the type name
     * @return the matching constant
     * @throws IllegalArgumentException if {@code raw} is blank or names no built-in type
     */
    public static FieldType from(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("field type must not be blank");
        }
        // Trimming and the root locale make " string " and "String" match in any default locale.
        // Unknown names throw IllegalArgumentException from valueOf.
        return FieldType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }

    /** @return {@code true} if a {@code maxLength} modifier applies to this type */
    public boolean supportsLength() {
        return supportsLength;
    }

    /** @return {@code true} if {@code min}/{@code max} modifiers apply to this type */
    public boolean supportsRange() {
        return supportsRange;
    }

    /**
     * @return {@code true} if {@code unique} is permitted on this type; always
     *     {@code true} for {@link #STRING} and {@link #INTEGER}
     */
    public boolean supportsUnique() {
        // STRING allows unique even though its constructor flag is false. Every other type follows
        // its flag.
        return this == STRING || supportsUnique;
    }

    /** @return {@code true} for {@link #INTEGER}, {@link #DECIMAL} and {@link #MONEY} */
    public boolean isNumeric() {
        return this == INTEGER || this == DECIMAL || this == MONEY;
    }

    /**
     * Lenient check whether a value can be read as a value of this type.
     *
     * @param rawValue the raw value; its {@code String.valueOf} form is checked
     * @return {@code true} if the value is {@code null}, blank or parseable as
     *     this type, {@code false} otherwise
     */
    public boolean accepts(Object rawValue) {
        // Null and blank are accepted, so this checks format only, never presence.
        if (rawValue == null) {
            return true;
        }
        String text = String.valueOf(rawValue).trim();
        if (text.isEmpty()) {
            return true;
        }
        // There is no default branch, so a new constant needs its own case here.
        return switch (this) {
            case STRING, ENUM -> true;
            case INTEGER -> parsesAsInteger(text);
            case DECIMAL, MONEY -> parsesAsDecimal(text);
            // Only the words true and false are accepted, in any case. "1" or "yes" is rejected.
            case BOOLEAN -> text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
            case DATE -> parsesDate(text);
            case TIME -> parsesTime(text);
            case DATETIME -> parsesDateTime(text);
        };
    }

    private static boolean parsesAsInteger(String text) {
        try {
            // Exponent forms and zero fractions pass: "1.0" and "1e3" are integers. "1.5" throws
            // ArithmeticException and is rejected.
            new BigDecimal(text).toBigIntegerExact();
            return true;
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    private static boolean parsesAsDecimal(String text) {
        try {
            // Exponent form such as "2.5e-3" is accepted. "NaN" and "1,5" are rejected.
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean parsesDate(String text) {
        try {
            // Only ISO local dates are accepted, with two-digit month and day. Anything with a
            // time part is rejected.
            LocalDate.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static boolean parsesTime(String text) {
        try {
            // Seconds are optional, so "10:15" and "10:15:30" both pass.
            LocalTime.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static boolean parsesDateTime(String text) {
        try {
            // A zone offset such as Z or +01:00 is required, so a local date-time without one is
            // rejected.
            OffsetDateTime.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
