package com.quanebex.identity.model;

import com.quanebex.metamodel.valueobject.Ids;

/**
 * Identifier of a {@link User}, {@code usr_<random>}. The anonymous principal carries the
 * configured default owner here instead.
 */
public record UserId(String value) {

    public UserId {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("UserId must not be blank");
        }
        value = value.trim();
    }

    public static UserId of(String value) {
        return new UserId(value);
    }

    public static UserId generate() {
        return new UserId(Ids.generate("usr"));
    }

    @Override
    public String toString() {
        return value;
    }
}
