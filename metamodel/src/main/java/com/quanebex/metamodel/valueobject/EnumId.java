package com.quanebex.metamodel.valueobject;

/**
 * Identifier of an {@link com.quanebex.metamodel.domain.model.EnumDefinition},
 * {@code enum_<random>}. Immutable.
 *
 * @see Ids
 */
public record EnumId(String value) {

    public EnumId {
        // A null or blank value throws IllegalArgumentException. The value is stored trimmed, so
        // equality ignores outer whitespace.
        value = Ids.require(value, "EnumId");
    }

    /**
     * @return a fresh, random enum-definition identifier
     */
    public static EnumId generate() {
        return new EnumId(Ids.generate("enum"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static EnumId of(String value) {
        return new EnumId(value);
    }

    @Override
    public String toString() {
        // Returns the bare value, not the record's default form.
        return value;
    }
}
