package com.quanebex.metamodel.valueobject;

/**
 * Identifier of an {@link com.quanebex.metamodel.domain.model.Application}, e.g.
 * {@code app_01hx...}. Immutable.
 *
 * @param value the prefixed identifier string
 */
public record ApplicationId(String value) {

    public ApplicationId {
        // A null or blank value throws IllegalArgumentException, and the stored value is trimmed,
        // so " app_x " and "app_x" give equal ids.
        value = Ids.require(value, "ApplicationId");
    }

    /**
     * Generates a fresh, random application identifier.
     *
     * @return a new {@code app_}-prefixed identifier
     */
    public static ApplicationId generate() {
        return new ApplicationId(Ids.generate("app"));
    }

    /**
     * Wraps an existing identifier value.
     *
     * @param value the raw identifier string, must not be blank
     * @return the value object
     */
    public static ApplicationId of(String value) {
        return new ApplicationId(value);
    }

    @Override
    public String toString() {
        // Returns the bare value rather than the record form "ApplicationId[value=...]".
        return value;
    }
}
