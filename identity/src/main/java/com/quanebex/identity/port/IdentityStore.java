/*
 * Declares the storage operations that the account, credential and OAuth services share for users,
 * API keys, clients, authorization codes and tokens. Secrets are never passed in plain form: the
 * services hash them with Secrets.hash and look them up by that hash.
 */
package com.quanebex.identity.port;

import com.quanebex.identity.model.ApiKey;
import com.quanebex.identity.model.AuthorizationCode;
import com.quanebex.identity.model.IssuedToken;
import com.quanebex.identity.model.OAuthClient;
import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Persistence for the whole identity subsystem.
 */
public interface IdentityStore {

    // ---- users ----

    Optional<User> findUserById(UserId id);

    /**
     * Both signup and login pass an e-mail already run through User.normaliseEmail, so lookups
     * compare normalised forms.
     */
    Optional<User> findUserByEmail(String email);

    User saveUser(User user);

    /** How many accounts exist. */
    long countUsers();

    // ---- api keys ----

    Optional<ApiKey> findApiKeyByHash(String keyHash);

    List<ApiKey> findApiKeysOfUser(UserId userId);

    Optional<ApiKey> findApiKey(String keyId);

    ApiKey saveApiKey(ApiKey key);

    // ---- oauth clients ----

    Optional<OAuthClient> findClient(String clientId);

    OAuthClient saveClient(OAuthClient client);

    // ---- authorization codes ----

    Optional<AuthorizationCode> findAuthorizationCode(String codeHash);

    void saveAuthorizationCode(AuthorizationCode code);

    /**
     * OAuthService calls this only after every check on the code passes. A code whose usedAt is
     * set later counts as replayed.
     */
    void markAuthorizationCodeUsed(String codeHash, Instant at);

    // ---- tokens ----

    Optional<IssuedToken> findToken(String tokenHash);

    void saveToken(IssuedToken token);

    void revokeToken(String tokenHash, Instant at);

    /**
     * Used when a code is replayed and by revokeAllOf.
     */
    void revokeTokensOfClientAndUser(String clientId, UserId userId, Instant at);

    /** The user's tokens still active at the given instant. */
    List<IssuedToken> findActiveTokensOfUser(UserId userId, Instant asOf);
}
