package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.Locale;
import java.util.Objects;

/**
 * Condition of the form {@code elementId operator value}; a missing operator defaults to
 * {@link Operator#EQUALS}.
 */
public record RuleCondition(
        String elementId,
        Operator operator,
        String value) {

    public RuleCondition {
        if (elementId == null || elementId.isBlank()) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE, "a condição precisa de um elemento");
        }
        // value is not checked and may be null.
        operator = operator == null ? Operator.EQUALS : operator;
    }

    /** Comparison operator with case-insensitive codes; a blank code means {@code EQUALS}. */
    public enum Operator {
        EQUALS, NOT_EQUALS;

        public static Operator from(String raw) {
            if (raw == null || raw.isBlank()) {
                return EQUALS;
            }
            // For example, "not-equals" maps to NOT_EQUALS. Unknown codes throw
            // IllegalArgumentException from valueOf, not DomainException.
            return Operator.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        }
    }

    /** @return {@code true} when the tested {@code actual} value satisfies this condition. */
    public boolean matches(String actual) {
        // The comparison is exact and case-sensitive, and a null actual matches a null value.
        boolean equal = Objects.equals(actual, value);
        return operator == Operator.EQUALS ? equal : !equal;
    }
}
