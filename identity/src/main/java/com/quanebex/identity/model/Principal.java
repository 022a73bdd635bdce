package com.quanebex.identity.model;

import com.quanebex.metamodel.valueobject.OwnerId;

/**
 * The caller of a request: who they are and how they proved it.
 */
public record Principal(UserId userId, String email, AuthMethod authMethod) {

    public enum AuthMethod { API_KEY, OAUTH, ANONYMOUS }

    public static Principal of(UserId userId, String email, AuthMethod authMethod) {
        return new Principal(userId, email, authMethod);
    }

    /**
     * The owner of the applications this caller works on: the user's own id, or for the anonymous
     * principal the configured default owner it was built with.
     */
    public OwnerId ownerId() {
        return OwnerId.of(userId.value());
    }
}
