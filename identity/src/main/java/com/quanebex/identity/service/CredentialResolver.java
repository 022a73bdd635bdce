package com.quanebex.identity.service;

import com.quanebex.identity.model.ApiKey;
import com.quanebex.identity.model.IssuedToken;
import com.quanebex.identity.model.Principal;
import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.port.IdentityStore;

import java.time.Clock;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a presented credential — an API key or an OAuth access token — into
 * a {@link Principal}.
 */
public class CredentialResolver {

    private static final Logger log = LoggerFactory.getLogger(CredentialResolver.class);

    /** Visible prefix that lets the resolver tell the two credential kinds apart. */
    public static final String API_KEY_PREFIX = "msr_";

    private final IdentityStore store;
    private final Clock clock;

    public CredentialResolver(IdentityStore store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    /**
     * Resolves a bearer credential against this server.
     *
     * @param credential the secret presented by the caller
     * @param audience this server's resource identifier — an OAuth token
     *     issued for a different server is rejected here
     * @return the caller, or empty when the credential does not apply
     */
    public Optional<Principal> resolve(String credential, String audience) {
        if (credential == null || credential.isBlank()) {
            return Optional.empty();
        }
        String trimmed = credential.trim();
        return trimmed.startsWith(API_KEY_PREFIX)
                ? resolveApiKey(trimmed)
                : resolveAccessToken(trimmed, audience);
    }

    private Optional<Principal> resolveApiKey(String secret) {
        Optional<ApiKey> found = store.findApiKeyByHash(Secrets.hash(secret));
        if (found.isEmpty() || !found.get().isActive()) {
            return Optional.empty();
        }
        ApiKey key = found.get();
        store.saveApiKey(key.usedAt(clock.instant()));
        return store.findUserById(key.userId())
                .map(user -> Principal.of(user.id(), user.email(), Principal.AuthMethod.API_KEY));
    }

    private Optional<Principal> resolveAccessToken(String secret, String audience) {
        Optional<IssuedToken> found = store.findToken(Secrets.hash(secret));
        if (found.isEmpty()) {
            return Optional.empty();
        }
        IssuedToken token = found.get();
        if (token.kind() != IssuedToken.Kind.ACCESS || !token.isUsable(clock.instant())) {
            return Optional.empty();
        }
        if (!isForUs(token, audience)) {
            log.info("rejected a token issued for {} on {}", token.resource(), audience);
            return Optional.empty();
        }
        return store.findUserById(token.userId())
                .map(user -> Principal.of(user.id(), user.email(), Principal.AuthMethod.OAUTH));
    }

    /**
     * True when the token was minted for this server.
     *
     * <p>A token that names a resource must name <em>this</em> one; a token
     * with no resource at all, or a check without an audience, is accepted.</p>
     */
    private boolean isForUs(IssuedToken token, String audience) {
        if (token.resource() == null || token.resource().isBlank()
                || audience == null || audience.isBlank()) {
            return true;
        }
        return IdentitySettings.originOf(token.resource()).equalsIgnoreCase(audience);
    }

    /**
     * A principal for an unauthenticated caller, identified by the legacy owner.
     */
    public Principal anonymous(String legacyOwner) {
        return Principal.of(UserId.of(legacyOwner), legacyOwner, Principal.AuthMethod.ANONYMOUS);
    }

    /** The user behind an id. */
    public Optional<User> userOf(UserId id) {
        return store.findUserById(id);
    }
}
