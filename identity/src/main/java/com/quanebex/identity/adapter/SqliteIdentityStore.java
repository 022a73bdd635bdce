/*
 * Persists users, API keys, OAuth clients, authorization codes and issued tokens through Spring's
 * JdbcTemplate, one table per kind. Each finder runs a parameterised query, maps rows with the
 * static RowMapper for that kind and, for single lookups, keeps a row through first(). Saves of
 * users, keys and clients are upserts on their id; codes and tokens are plain inserts, changed
 * later only through the used and revoked updates. Instants pass only through text() and
 * instant(), so a null instant is stored as SQL NULL and read back as null.
 */
package com.quanebex.identity.adapter;

import com.quanebex.identity.model.ApiKey;
import com.quanebex.identity.model.AuthorizationCode;
import com.quanebex.identity.model.IssuedToken;
import com.quanebex.identity.model.OAuthClient;
import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.port.IdentityStore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * {@link IdentityStore} over the identity tables of the storage's SQLite file. Instants are kept
 * as ISO-8601 text; the redirect URIs of a client as one line each.
 */
public class SqliteIdentityStore implements IdentityStore {

    /**
     * The store holds no other state; every method goes straight to the database through this
     * template.
     */
    private final JdbcTemplate jdbc;

    public SqliteIdentityStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ---- users ----

    @Override
    public Optional<User> findUserById(UserId id) {
        // An unknown id gives an empty list and so Optional.empty(), where queryForObject would
        // have thrown.
        return first(jdbc.query("SELECT * FROM users WHERE id = ?", USER, id.value()));
    }

    @Override
    public Optional<User> findUserByEmail(String email) {
        return first(jdbc.query("SELECT * FROM users WHERE lower(email) = lower(?)", USER, email));
    }

    @Override
    public User saveUser(User user) {
        // Upsert: a new id inserts the row, and an existing id overwrites email, name and password
        // hash but keeps the stored created_at, which is absent from the SET list.
        jdbc.update("""
                INSERT INTO users (id, email, name, password_hash, created_at) VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    email = excluded.email, name = excluded.name, password_hash = excluded.password_hash
                """,
                user.id().value(), user.email(), user.displayName(), user.passwordHash(),
                text(user.createdAt()));
        // Returns the argument itself, not a row read back from the table.
        return user;
    }

    @Override
    public long countUsers() {
        Long count = jdbc.queryForObject("SELECT COUNT(*) FROM users", Long.class);
        // The null check only guards unboxing of the result of COUNT(*).
        return count == null ? 0L : count;
    }

    // ---- api keys ----

    @Override
    public Optional<ApiKey> findApiKeyByHash(String keyHash) {
        return first(jdbc.query("SELECT * FROM api_keys WHERE key_hash = ?", API_KEY, keyHash));
    }

    @Override
    public List<ApiKey> findApiKeysOfUser(UserId userId) {
        // Rows come back ordered by the stored creation text; a user with no keys gets an empty
        // list.
        return jdbc.query("SELECT * FROM api_keys WHERE user_id = ? ORDER BY created_at", API_KEY,
                userId.value());
    }

    @Override
    public Optional<ApiKey> findApiKey(String keyId) {
        return first(jdbc.query("SELECT * FROM api_keys WHERE id = ?", API_KEY, keyId));
    }

    @Override
    public ApiKey saveApiKey(ApiKey key) {
        // On conflict only name, last_used_at and revoked_at change; user, hash, prefix and
        // created_at keep their first values, so saving a revoked(...) or usedAt(...) copy updates
        // just its own field.
        jdbc.update("""
                INSERT INTO api_keys (id, user_id, name, key_hash, prefix, created_at, last_used_at, revoked_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    name = excluded.name, last_used_at = excluded.last_used_at,
                    revoked_at = excluded.revoked_at
                """,
                key.id(), key.userId().value(), key.name(), key.keyHash(), key.prefix(),
                text(key.createdAt()), text(key.lastUsedAt()), text(key.revokedAt()));
        return key;
    }

    // ---- oauth clients ----

    @Override
    public Optional<OAuthClient> findClient(String clientId) {
        return first(jdbc.query("SELECT * FROM oauth_clients WHERE client_id = ?", CLIENT, clientId));
    }

    @Override
    public OAuthClient saveClient(OAuthClient client) {
        // Redirect URIs are joined with newlines into one column, which CLIENT splits back; a null
        // secret hash is stored as NULL and so reads back as a public client.
        jdbc.update("""
                INSERT INTO oauth_clients (client_id, client_secret_hash, name, redirect_uris, created_at)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(client_id) DO UPDATE SET
                    client_secret_hash = excluded.client_secret_hash, name = excluded.name,
                    redirect_uris = excluded.redirect_uris
                """,
                client.clientId(), client.clientSecretHash(), client.name(),
                String.join("\n", client.redirectUris()), text(client.createdAt()));
        return client;
    }

    // ---- authorization codes ----

    @Override
    public Optional<AuthorizationCode> findAuthorizationCode(String codeHash) {
        return first(jdbc.query("SELECT * FROM oauth_authorization_codes WHERE code_hash = ?", CODE,
                codeHash));
    }

    @Override
    public void saveAuthorizationCode(AuthorizationCode code) {
        // Plain insert; used_at is written as given, null for a fresh code, and is set afterwards
        // by markAuthorizationCodeUsed.
        jdbc.update("""
                INSERT INTO oauth_authorization_codes (code_hash, client_id, user_id, redirect_uri, scope,
                    resource, code_challenge, code_challenge_method, expires_at, used_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                code.codeHash(), code.clientId(), code.userId().value(), code.redirectUri(), code.scope(),
                code.resource(), code.codeChallenge(), code.codeChallengeMethod(),
                text(code.expiresAt()), text(code.usedAt()));
    }

    @Override
    public void markAuthorizationCodeUsed(String codeHash, Instant at) {
        // Sets used_at whatever it held before; an unknown hash changes no rows and raises no
        // error.
        jdbc.update("UPDATE oauth_authorization_codes SET used_at = ? WHERE code_hash = ?", text(at),
                codeHash);
    }

    // ---- tokens ----

    @Override
    public Optional<IssuedToken> findToken(String tokenHash) {
        return first(jdbc.query("SELECT * FROM oauth_tokens WHERE token_hash = ?", TOKEN, tokenHash));
    }

    @Override
    public void saveToken(IssuedToken token) {
        // The kind is stored by enum name, such as "ACCESS", which TOKEN reads back with valueOf.
        jdbc.update("""
                INSERT INTO oauth_tokens (token_hash, kind, client_id, user_id, scope, resource,
                    created_at, expires_at, revoked_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                token.tokenHash(), token.kind().name(), token.clientId(), token.userId().value(),
                token.scope(), token.resource(), text(token.createdAt()), text(token.expiresAt()),
                text(token.revokedAt()));
    }

    @Override
    public void revokeToken(String tokenHash, Instant at) {
        // The revoked_at IS NULL condition keeps the first revocation instant, so a second call
        // changes no rows.
        jdbc.update("UPDATE oauth_tokens SET revoked_at = ? WHERE token_hash = ? AND revoked_at IS NULL",
                text(at), tokenHash);
    }

    @Override
    public void revokeTokensOfClientAndUser(String clientId, UserId userId, Instant at) {
        // One statement revokes every still-unrevoked token of this client and user, access and
        // refresh alike; rows already revoked keep their instant.
        jdbc.update("""
                UPDATE oauth_tokens SET revoked_at = ?
                WHERE client_id = ? AND user_id = ? AND revoked_at IS NULL
                """, text(at), clientId, userId.value());
    }

    /**
     * SQL filters only on revocation; expiry is applied after mapping through
     * IssuedToken.isUsable, so a token with null expiresAt is kept and one whose expiresAt equals
     * asOf is dropped.
     */
    @Override
    public List<IssuedToken> findActiveTokensOfUser(UserId userId, Instant asOf) {
        // Expiry is checked on the parsed instants: ISO texts of different precision do not sort.
        return jdbc.query("""
                        SELECT * FROM oauth_tokens WHERE user_id = ? AND revoked_at IS NULL
                        ORDER BY created_at
                        """, TOKEN, userId.value())
                .stream().filter(token -> token.isUsable(asOf)).toList();
    }

    // ---- mapping ----

    private static final RowMapper<User> USER = (rs, row) -> new User(
            UserId.of(rs.getString("id")), rs.getString("email"), rs.getString("name"),
            rs.getString("password_hash"), instant(rs, "created_at"));

    /**
     * last_used_at and revoked_at may be NULL and map to null through instant().
     */
    private static final RowMapper<ApiKey> API_KEY = (rs, row) -> new ApiKey(
            rs.getString("id"), UserId.of(rs.getString("user_id")), rs.getString("name"),
            rs.getString("key_hash"), rs.getString("prefix"), instant(rs, "created_at"),
            instant(rs, "last_used_at"), instant(rs, "revoked_at"));

    /**
     * Splitting on "\n" reverses the join in saveClient; the OAuthClient constructor then takes
     * its own copy of the list.
     */
    private static final RowMapper<OAuthClient> CLIENT = (rs, row) -> new OAuthClient(
            rs.getString("client_id"), rs.getString("client_secret_hash"), rs.getString("name"),
            Arrays.asList(rs.getString("redirect_uris").split("\n")), instant(rs, "created_at"));

    /**
     * used_at is NULL until the code is exchanged, giving a null usedAt that isUsable reads as
     * unused.
     */
    private static final RowMapper<AuthorizationCode> CODE = (rs, row) -> new AuthorizationCode(
            rs.getString("code_hash"), rs.getString("client_id"), UserId.of(rs.getString("user_id")),
            rs.getString("redirect_uri"), rs.getString("scope"), rs.getString("resource"),
            rs.getString("code_challenge"), rs.getString("code_challenge_method"),
            instant(rs, "expires_at"), instant(rs, "used_at"));

    /**
     * valueOf throws IllegalArgumentException for kind text that is not the name of an enum
     * constant.
     */
    private static final RowMapper<IssuedToken> TOKEN = (rs, row) -> new IssuedToken(
            rs.getString("token_hash"), IssuedToken.Kind.valueOf(rs.getString("kind")),
            rs.getString("client_id"), UserId.of(rs.getString("user_id")), rs.getString("scope"),
            rs.getString("resource"), instant(rs, "created_at"), instant(rs, "expires_at"),
            instant(rs, "revoked_at"));

    /**
     * A NULL column gives null; other text must be in Instant.toString form, or Instant.parse
     * throws DateTimeParseException.
     */
    private static Instant instant(ResultSet rs, String column) throws SQLException {
        String value = rs.getString(column);
        return value == null ? null : Instant.parse(value);
    }

    /**
     * Instant.toString writes UTC with only as many fraction digits as needed, such as "10:00:00Z"
     * beside "10:00:00.5Z", the uneven precision the comment in findActiveTokensOfUser refers to.
     */
    private static String text(Instant instant) {
        return instant == null ? null : instant.toString();
    }

    /**
     * Each caller filters on one key value; when several rows match, the first in result order is
     * kept.
     */
    private static <T> Optional<T> first(List<T> rows) {
        return rows.stream().findFirst();
    }
}
