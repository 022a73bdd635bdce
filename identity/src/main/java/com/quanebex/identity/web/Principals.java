package com.quanebex.identity.web;

import com.quanebex.identity.model.Principal;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.util.Optional;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Resolves the caller's {@link Principal} from the current request.
 */
public final class Principals {

    /** The request attribute the resolved caller is stored under. */
    public static final String ATTRIBUTE = "com.quanebex.identity.principal";

    private Principals() {}

    /** The caller stored on this request, if there is one. */
    public static Optional<Principal> current() {
        // This is null on threads not bound to a request, which then have no caller.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        Object principal = attributes == null
                ? null
                : attributes.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        // A missing attribute or a value of another type under this key both give empty rather
        // than a cast failure.
        return principal instanceof Principal p ? Optional.of(p) : Optional.empty();
    }

    /**
     * The caller, or an {@link ErrorCode#UNAUTHORIZED} failure when none was
     * resolved.
     */
    public static Principal require() {
        // Calls made outside a request fail here too.
        return current().orElseThrow(
                () -> new DomainException(ErrorCode.UNAUTHORIZED,
                        "no credential is associated with this connection"));
    }
}
