package com.quanebex.metamodel.error;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A rejected request or a broken invariant of the domain, carried by a stable {@link ErrorCode},
 * a human-readable message and optional structured details.
 *
 * <p>Unchecked, so model code can throw it from lambdas and record constructors.
 */
public class DomainException extends RuntimeException {

    private final ErrorCode code;
    private final Map<String, Object> details;

    public DomainException(ErrorCode code, String message) {
        this(code, message, Map.of());
    }

    public DomainException(ErrorCode code, String message, Map<String, ?> details) {
        super(message);
        this.code = code;
        // Copied in the caller's order and read-only; never null, so callers only test isEmpty.
        this.details = Collections.unmodifiableMap(new LinkedHashMap<>(details == null ? Map.of() : details));
    }

    /** An {@link ErrorCode#INVALID_ARGUMENT} failure without details. */
    public static DomainException invalid(String message) {
        return new DomainException(ErrorCode.INVALID_ARGUMENT, message);
    }

    /**
     * A missing element: "Field not found: fld_x", with the id under {@code fieldId}.
     *
     * @param kind the element kind, e.g. {@code "EnumValue"}
     */
    public static DomainException notFound(ErrorCode code, String kind, String id) {
        String key = Character.toLowerCase(kind.charAt(0)) + kind.substring(1) + "Id";
        return new DomainException(code, kind + " not found: " + id, Map.of(key, id));
    }

    public ErrorCode code() {
        return code;
    }

    public Map<String, Object> details() {
        return details;
    }
}
