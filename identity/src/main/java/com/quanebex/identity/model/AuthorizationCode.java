package com.quanebex.identity.model;

import java.time.Instant;

/**
 * A single-use authorization code, stored by its hash, with the PKCE challenge it was issued for.
 */
public record AuthorizationCode(
        String codeHash,
        String clientId,
        UserId userId,
        String redirectUri,
        String scope,
        String resource,
        String codeChallenge,
        String codeChallengeMethod,
        Instant expiresAt,
        Instant usedAt) {

    /** Not used yet and not expired at {@code now}. */
    public boolean isUsable(Instant now) {
        return usedAt == null && now.isBefore(expiresAt);
    }
}
