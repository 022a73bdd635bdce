package com.quanebex.metamodel.valueobject;

/**
 * Identifier of one {@link com.quanebex.metamodel.domain.model.EnumValue},
 * {@code enumval_<random>}. Immutable.
 *
 * @see Ids
 */
public record EnumValueId(String value) {

    public EnumValueId {
        // A null or blank value is rejected, and outer whitespace is trimmed before storing, so
        // padded and unpadded inputs compare equal.
        value = Ids.require(value, "EnumValueId");
    }

    /**
     * @return a fresh, random enum-value identifier
     */
    public static EnumValueId generate() {
        return new EnumValueId(Ids.generate("enumval"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static EnumValueId of(String value) {
        return new EnumValueId(value);
    }

    @Override
    public String toString() {
        // Returns the plain value rather than the record's default form.
        return value;
    }
}
