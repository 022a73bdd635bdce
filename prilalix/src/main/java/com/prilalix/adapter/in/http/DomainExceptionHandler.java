package com.prilalix.adapter.in.http;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Maps domain and argument failures from the REST surface to HTTP semantics:
 *
 * <ul>
 *   <li>a missing resource → 404 ({@code *_NOT_FOUND} codes);</li>
 *   <li>a state or invariant conflict (duplicates, a structure with recorded data, a blocking change,
 *       nothing to publish) → 409;</li>
 *   <li>an unauthorized caller → 401;</li>
 *   <li>an invalid argument, an unreadable body or a mistyped parameter, and any other code → 400;</li>
 *   <li>an unexpected failure → 500 <em>without</em> the underlying message (the cause is logged
 *       server-side).</li>
 * </ul>
 *
 * <p>Bodies use the {@code {code, message, details}} shape.
 */
@RestControllerAdvice
public class DomainExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(DomainExceptionHandler.class);

    @ExceptionHandler(DomainException.class)
    public ResponseEntity<Map<String, Object>> handle(DomainException failure) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The enum constant name is the stable key clients match on; the message is for humans.
        body.put("code", failure.code().name());
        body.put("message", failure.getMessage());
        // Details are left out when empty, so the common body is just code and message.
        if (!failure.details().isEmpty()) {
            body.put("details", failure.details());
        }
        return ResponseEntity.status(statusOf(failure.code())).body(body);
    }

    /**
     * A stray {@link IllegalArgumentException} reaching the web boundary is treated as an invalid request.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> handle(IllegalArgumentException failure) {
        // Spring picks the most specific matching handler, so IllegalArgumentException lands here
        // rather than in the RuntimeException handler. Its message reaches the client unchanged.
        return handle(new DomainException(ErrorCode.INVALID_ARGUMENT, failure.getMessage()));
    }

    /** A body that is not readable JSON or a parameter of the wrong type is an invalid request too. */
    @ExceptionHandler({HttpMessageNotReadableException.class, TypeMismatchException.class})
    public ResponseEntity<Map<String, Object>> handleUnreadable(RuntimeException failure) {
        return handle(new DomainException(ErrorCode.INVALID_ARGUMENT, failure.getMessage()));
    }

    /** Anything else is an unexpected defect: log the detail, answer with a generic message only. */
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<Map<String, Object>> handle(RuntimeException failure) {
        // The full stack trace stays in the server log. The client only ever sees the fixed
        // "internal error" text, never the exception message.
        log.error("unexpected failure while serving an HTTP request", failure);
        return handle(new DomainException(ErrorCode.INTERNAL_ERROR, "internal error"));
    }

    private HttpStatus statusOf(ErrorCode code) {
        return switch (code) {
            case APPLICATION_NOT_FOUND, ENTITY_NOT_FOUND, FIELD_NOT_FOUND, ENUM_NOT_FOUND, ENUM_VALUE_NOT_FOUND,
                    RELATION_NOT_FOUND -> HttpStatus.NOT_FOUND;

            case DUPLICATE_APPLICATION_NAME, DUPLICATE_ENTITY_NAME, DUPLICATE_FIELD_NAME,
                    DUPLICATE_ENUM_NAME, DUPLICATE_ENUM_VALUE_CODE, DUPLICATE_RELATION_NAME,
                    ENUM_VALUE_IN_USE, ENUM_IN_USE, ENTITY_HAS_RECORDS, FIELD_HAS_DATA,
                    SCHEMA_INCOMPATIBLE, DESTRUCTIVE_CHANGE_NOT_ALLOWED, PUBLICATION_BLOCKED,
                    NOTHING_TO_PUBLISH -> HttpStatus.CONFLICT;

            case UNAUTHORIZED -> HttpStatus.UNAUTHORIZED;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
            // INVALID_ARGUMENT, and any code not listed above, falls through to 400. A new
            // not-found or conflict code answers 400 until it is added to a list here.
            default -> HttpStatus.BAD_REQUEST;
        };
    }
}
