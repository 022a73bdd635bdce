package com.quanebex.metamodel.valueobject;

/**
 * Identifier of a {@link com.quanebex.metamodel.model.RuleDefinition}, {@code rule_<random>}. Immutable.
 *
 * @param value the identifier string
 */
public record RuleId(String value) {

    public RuleId {
        // A null or blank value throws IllegalArgumentException; the stored value is trimmed.
        value = Ids.require(value, "RuleId");
    }

    /**
     * @return a fresh, random identifier
     */
    public static RuleId generate() {
        return new RuleId(Ids.generate("rule"));
    }

    /**
     * @param value a raw identifier string, must not be blank
     * @return the value object
     */
    public static RuleId of(String value) {
        return new RuleId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
