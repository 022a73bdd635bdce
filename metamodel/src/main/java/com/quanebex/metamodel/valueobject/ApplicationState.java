package com.quanebex.metamodel.valueobject;

/**
 * Lifecycle state of an {@link com.quanebex.metamodel.domain.model.Application}:
 * either still being modelled, or published.
 */
public enum ApplicationState {

    /** The schema is still being authored. */
    DRAFT,

    /** The schema has been published. */
    PUBLISHED
}
