package com.quanebex.metamodel.valueobject;

/**
 * Owner of applications, e.g. a user id or the configured default owner. Immutable.
 *
 * @param value the identifier string
 */
public record OwnerId(String value) {

    public OwnerId {
        // A null or blank value throws IllegalArgumentException; the stored value is trimmed.
        value = Ids.require(value, "OwnerId");
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static OwnerId of(String value) {
        return new OwnerId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
