package com.quanebex.metamodel.valueobject;

/**
 * Increasing revision counter of an application schema.
 *
 * <p>The invariant — a revision is a nonnegative integer — is enforced at
 * construction, so a held revision is always valid. It is equality-based and
 * immutable; {@link Comparable} orders revisions by their counter.
 *
 * @param value the counter, must be {@code >= 0}
 */
public record SchemaRevision(int value) implements Comparable<SchemaRevision> {

    /** The initial revision, {@code 0}. */
    public static final SchemaRevision INITIAL = new SchemaRevision(0);

    public SchemaRevision {
        // Zero is valid and equals INITIAL. Only negatives are rejected, including a wrapped
        // result from next.
        if (value < 0) {
            throw new IllegalArgumentException("schemaRevision must not be negative");
        }
    }

    /**
     * @param value the counter, must be {@code >= 0}
     * @return the value object
     */
    public static SchemaRevision of(int value) {
        return new SchemaRevision(value);
    }

    /**
     * @return the next revision
     */
    public SchemaRevision next() {
        // At Integer.MAX_VALUE the sum wraps negative and the constructor throws
        // IllegalArgumentException, so revisions never wrap silently.
        return new SchemaRevision(value + 1);
    }

    /**
     * @return {@code true} if this is the initial revision
     */
    public boolean isInitial() {
        return value == 0;
    }

    @Override
    public int compareTo(SchemaRevision other) {
        // Orders by the counter only, which matches record equality on the same single field.
        return Integer.compare(this.value, other.value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
