package com.quanebex.identity.model;

import java.time.Instant;

/**
 * An access or refresh token, stored by its hash. A null {@code expiresAt} never expires.
 */
public record IssuedToken(
        String tokenHash,
        Kind kind,
        String clientId,
        UserId userId,
        String scope,
        String resource,
        Instant createdAt,
        Instant expiresAt,
        Instant revokedAt) {

    public enum Kind { ACCESS, REFRESH }

    /** Not revoked and not expired at {@code now}. */
    public boolean isUsable(Instant now) {
        return revokedAt == null && (expiresAt == null || now.isBefore(expiresAt));
    }
}
