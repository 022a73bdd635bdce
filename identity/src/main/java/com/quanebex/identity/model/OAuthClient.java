package com.quanebex.identity.model;

import java.time.Instant;
import java.util.List;

/**
 * A dynamically registered OAuth client. A public client has no secret.
 */
public record OAuthClient(
        String clientId,
        String clientSecretHash,
        String name,
        List<String> redirectUris,
        Instant createdAt) {

    public OAuthClient {
        redirectUris = List.copyOf(redirectUris == null ? List.of() : redirectUris);
    }

    /** Whether the URI is one of those registered, compared exactly. */
    public boolean allows(String redirectUri) {
        return redirectUri != null && redirectUris.contains(redirectUri);
    }

    public boolean isPublic() {
        return clientSecretHash == null;
    }
}
