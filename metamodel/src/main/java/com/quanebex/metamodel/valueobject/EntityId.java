package com.quanebex.metamodel.valueobject;

/**
 * Identifier of an {@link com.quanebex.metamodel.model.EntityDefinition}, {@code ent_<random>}. Immutable.
 *
 * @param value the identifier string
 */
public record EntityId(String value) {

    public EntityId {
        // A null or blank value throws IllegalArgumentException; the stored value is trimmed.
        value = Ids.require(value, "EntityId");
    }

    /**
     * @return a fresh, random identifier
     */
    public static EntityId generate() {
        return new EntityId(Ids.generate("ent"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static EntityId of(String value) {
        return new EntityId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
