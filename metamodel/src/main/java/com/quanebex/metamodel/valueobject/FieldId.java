package com.quanebex.metamodel.valueobject;

/**
 * Identifier of one {@link com.quanebex.metamodel.domain.model.Field},
 * {@code fld_01hx...}. Immutable.
 *
 * @param value the prefixed identifier string
 */
public record FieldId(String value) {

    public FieldId {
        // A null or blank value throws IllegalArgumentException. The trimmed value is kept, so
        // equality ignores outer whitespace.
        value = Ids.require(value, "FieldId");
    }

    /**
     * @return a fresh, random field identifier
     */
    public static FieldId generate() {
        return new FieldId(Ids.generate("fld"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static FieldId of(String value) {
        return new FieldId(value);
    }

    @Override
    public String toString() {
        // Returns the plain value, not the record's default form.
        return value;
    }
}
