package com.quanebex.metamodel.valueobject;

/**
 * Identifier of a {@link com.quanebex.metamodel.domain.model.Relation}, e.g.
 * {@code rel_01hx...}. Immutable.
 *
 * @param value the prefixed identifier string
 */
public record RelationId(String value) {

    public RelationId {
        // A null or blank value throws IllegalArgumentException. The value is kept trimmed, so
        // padded and unpadded inputs are equal.
        value = Ids.require(value, "RelationId");
    }

    /**
     * @return a fresh, random relation identifier
     */
    public static RelationId generate() {
        return new RelationId(Ids.generate("rel"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static RelationId of(String value) {
        return new RelationId(value);
    }

    @Override
    public String toString() {
        // Returns the plain value rather than the record's default form.
        return value;
    }
}
