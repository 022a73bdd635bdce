package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.Locale;

/**
 * One comparison of a rule between the {@link #candidate} side and the
 * {@link #target} side.
 *
 * <h3>Kinds</h3>
 * <ul>
 *   <li>{@link Kind#EQUAL} — both sides are equal.</li>
 *   <li>{@link Kind#INTERVALS_INTERSECT} — {@code candidate} and {@code target}
 *       are interval starts, {@code candidateEnd} and {@code targetEnd} their
 *       durations.</li>
 *   <li>{@link Kind#INTERVAL_WITHIN} — the {@code candidate} interval
 *       (start and duration) lies within {@code [target, targetEnd)}.</li>
 *   <li>{@link Kind#DAY_OF_WEEK_EQUAL} — the candidate date falls on the target
 *       weekday.</li>
 * </ul>
 */
public record RulePredicate(
        Kind kind,
        ElementRef candidate,
        /** Second candidate operand, e.g. the duration of an interval. */
        ElementRef candidateEnd,
        ElementRef target,
        /** Second target operand; required for {@link Kind#INTERVAL_WITHIN}. */
        ElementRef targetEnd) {

    /** The operator applied between the two sides. */
    public enum Kind {
        EQUAL,
        INTERVALS_INTERSECT,
        INTERVAL_WITHIN,
        DAY_OF_WEEK_EQUAL;

        /**
         * Accepts any case and surrounding spaces, e.g. " interval_within " gives INTERVAL_WITHIN.
         * Locale.ROOT keeps upper-casing independent of the default locale. An unknown name makes
         * valueOf throw IllegalArgumentException.
         */
        public static Kind from(String raw) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("predicate kind must not be blank");
            }
            return Kind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        }
    }

    public RulePredicate {
        if (kind == null) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE, "o predicado precisa de um tipo");
        }
        if (candidate == null || target == null) {
            throw new DomainException(
                    ErrorCode.INVALID_VALIDATION_RULE, "o predicado precisa dos dois lados da comparação");
        }
        // Only INTERVAL_WITHIN demands a second target operand. Every other kind accepts null
        // ends, INTERVALS_INTERSECT included.
        if (kind == Kind.INTERVAL_WITHIN && targetEnd == null) {
            throw new DomainException(
                    ErrorCode.INVALID_VALIDATION_RULE, "INTERVAL_WITHIN precisa do fim da janela");
        }
    }

    public static RulePredicate equal(ElementRef candidate, ElementRef target) {
        return new RulePredicate(Kind.EQUAL, candidate, null, target, null);
    }

    /** Compares the interval given by {@code start} and {@code duration} against the one given by {@code targetStart} and {@code targetDuration}. */
    public static RulePredicate intervalsIntersect(
            ElementRef start,
            ElementRef duration,
            ElementRef targetStart,
            ElementRef targetDuration) {
        // The target duration goes into targetEnd, the same slot intervalWithin uses for the
        // window end, so what targetEnd means depends on the kind.
        return new RulePredicate(Kind.INTERVALS_INTERSECT, start, duration, targetStart, targetDuration);
    }

    /** Compares the candidate interval against the window {@code [from, to)}. */
    public static RulePredicate intervalWithin(
            ElementRef start,
            ElementRef duration,
            ElementRef from,
            ElementRef to) {
        // "to" becomes targetEnd, which the constructor requires for this kind.
        return new RulePredicate(Kind.INTERVAL_WITHIN, start, duration, from, to);
    }

    public static RulePredicate dayOfWeekEqual(ElementRef date, ElementRef weekday) {
        return new RulePredicate(Kind.DAY_OF_WEEK_EQUAL, date, null, weekday, null);
    }

    /**
     * Whether an indexed backend can compile this predicate. Only
     * {@link Kind#EQUAL} between two direct references is indexable.
     */
    public boolean isIndexable() {
        return kind == Kind.EQUAL && candidate.isDirect() && target.isDirect();
    }
}
