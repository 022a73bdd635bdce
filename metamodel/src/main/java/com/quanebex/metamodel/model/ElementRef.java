package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

/**
 * Reference to an element, used by conditions.
 *
 * <p>Two forms:
 * <ul>
 *   <li>direct &mdash; {@code relationId == null}: {@code elementId} belongs to the
 *       subject entity;</li>
 *   <li>relation-mediated &mdash; {@code relationId != null}: {@code elementId} is reached
 *       through that relation.</li>
 * </ul>
 */
public record ElementRef(String relationId, String elementId) {

    /**
     * elementId must be non-blank but is not trimmed.
     */
    public ElementRef {
        if (elementId == null || elementId.isBlank()) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                    "a referência precisa de um elemento");
        }
        // Blank relation ids collapse to null, so "" and "  " yield a direct reference.
        relationId = (relationId == null || relationId.isBlank()) ? null : relationId;
    }

    public static ElementRef of(String elementId) {
        return new ElementRef(null, elementId);
    }

    public static ElementRef through(String relationId, String elementId) {
        return new ElementRef(relationId, elementId);
    }

    /** {@code true} when the element belongs to the subject entity itself. */
    public boolean isDirect() {
        return relationId == null;
    }

    @Override
    public String toString() {
        // For example, through("r1", "f2") prints "r1.f2", while of("f2") prints "f2".
        return relationId == null ? elementId : relationId + "." + elementId;
    }
}
