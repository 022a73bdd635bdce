package com.quanebex.identity.model;

import com.quanebex.metamodel.valueobject.Ids;

import java.time.Instant;

/**
 * An API key of a user. Only the hash of the secret is kept; {@code prefix} is the start of the
 * secret that the account page shows to tell keys apart.
 */
public record ApiKey(
        String id,
        UserId userId,
        String name,
        String keyHash,
        String prefix,
        Instant createdAt,
        Instant lastUsedAt,
        Instant revokedAt) {

    public static ApiKey create(UserId userId, String name, String keyHash, String prefix, Instant now) {
        return new ApiKey(Ids.generate("key"), userId, name, keyHash, prefix, now, null, null);
    }

    /** A key works until it is revoked. */
    public boolean isActive() {
        return revokedAt == null;
    }

    public ApiKey revoked(Instant at) {
        return new ApiKey(id, userId, name, keyHash, prefix, createdAt, lastUsedAt, at);
    }

    public ApiKey usedAt(Instant at) {
        return new ApiKey(id, userId, name, keyHash, prefix, createdAt, at, revokedAt);
    }
}
