package com.quanebex.identity.service;

import com.quanebex.identity.model.AuthorizationCode;
import com.quanebex.identity.model.IssuedToken;
import com.quanebex.identity.model.OAuthClient;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.port.IdentityStore;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OAuth authorization server behind MCP's remote authorization.
 *
 * <p>Implements the authorization-code grant with mandatory PKCE (S256),
 * redirect-URI checks and refresh-token rotation.</p>
 */
public class OAuthService {

    private static final Logger log = LoggerFactory.getLogger(OAuthService.class);

    /** The only scope there is: everything a user can do against the server. */
    public static final String SCOPE = "mcp";

    private static final Duration CODE_TTL = Duration.ofMinutes(5);
    private static final Duration ACCESS_TTL = Duration.ofHours(1);
    private static final Duration REFRESH_TTL = Duration.ofDays(30);

    private final IdentityStore store;
    private final Clock clock;

    public OAuthService(IdentityStore store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    // ---------------------------------------------------------------- registration

    /**
     * Registers a client dynamically.
     *
     * @return the new client; its plain secret appears here and nowhere else
     */
    public Registration register(String clientName, List<String> redirectUris, boolean confidential) {
        if (redirectUris == null || redirectUris.isEmpty()) {
            throw new OAuthException("invalid_redirect_uri", "informe ao menos um redirect_uri");
        }
        for (String uri : redirectUris) {
            if (!isAcceptableRedirect(uri)) {
                throw new OAuthException("invalid_redirect_uri", "redirect_uri não aceito: " + uri);
            }
        }

        String clientId = "cli_" + Secrets.generate();
        String plainSecret = confidential ? Secrets.generate() : null;

        OAuthClient client = new OAuthClient(
                clientId,
                plainSecret == null ? null : Secrets.hash(plainSecret),
                clientName == null || clientName.isBlank() ? "cliente MCP" : clientName.trim(),
                redirectUris,
                clock.instant());
        store.saveClient(client);

        log.info("registered oauth client {} ({})", clientId, client.name());
        return new Registration(client, plainSecret);
    }

    /**
     * A redirect URI is acceptable when it is HTTPS, a loopback address or a
     * custom scheme; plain HTTP to any other host is refused.
     */
    private boolean isAcceptableRedirect(String uri) {
        if (uri == null || uri.isBlank()) {
            return false;
        }
        if (uri.startsWith("https://")) {
            return true;
        }
        if (uri.startsWith("http://127.0.0.1") || uri.startsWith("http://localhost")) {
            return true;
        }
        // Custom scheme such as myapp://auth
        return uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.+") && !uri.startsWith("http://");
    }

    public Optional<OAuthClient> findClient(String clientId) {
        return store.findClient(clientId);
    }

    // ---------------------------------------------------------------- authorization

    /**
     * Validates an authorization request.
     *
     * @throws OAuthException when the client, redirect URI, response type or
     *     PKCE challenge is not acceptable
     */
    public AuthorizationRequest validate(String clientId, String redirectUri, String responseType,
                                         String codeChallenge, String codeChallengeMethod,
                                         String scope, String resource, String state) {
        OAuthClient client = store.findClient(clientId)
                .orElseThrow(() -> new OAuthException("invalid_client", "client_id desconhecido"));

        if (!client.allows(redirectUri)) {
            throw new OAuthException("invalid_redirect_uri", "redirect_uri não registrado para este cliente");
        }
        if (!"code".equals(responseType)) {
            throw new OAuthException("unsupported_response_type", "apenas response_type=code");
        }
        if (codeChallenge == null || codeChallenge.isBlank()) {
            throw new OAuthException("invalid_request", "code_challenge é obrigatório (PKCE)");
        }
        if (!"S256".equals(codeChallengeMethod)) {
            throw new OAuthException("invalid_request", "apenas code_challenge_method=S256");
        }

        return new AuthorizationRequest(client, redirectUri, codeChallenge, codeChallengeMethod,
                scope, resource, state);
    }

    /** Issues a single-use code for a validated request on behalf of the given user. */
    public String issueCode(AuthorizationRequest request, UserId userId) {
        String plainCode = Secrets.generate();
        store.saveAuthorizationCode(new AuthorizationCode(
                Secrets.hash(plainCode),
                request.client().clientId(),
                userId,
                request.redirectUri(),
                request.scope() == null || request.scope().isBlank() ? SCOPE : request.scope(),
                request.resource(),
                request.codeChallenge(),
                request.codeChallengeMethod(),
                clock.instant().plus(CODE_TTL),
                null));
        return plainCode;
    }

    // ---------------------------------------------------------------- token exchange

    /**
     * Trades an authorization code for tokens.
     *
     * <p>Verifies the client's identity, the redirect URI the code was issued
     * for and the PKCE verifier.</p>
     */
    public Tokens exchangeCode(String code, String clientId, String clientSecret,
                               String redirectUri, String codeVerifier) {
        AuthorizationCode stored = store.findAuthorizationCode(Secrets.hash(code))
                .orElseThrow(() -> new OAuthException("invalid_grant", "código inválido"));

        if (stored.usedAt() != null) {
            // A replayed code means somebody else may hold it: revoke the
            // tokens of this client and user.
            log.warn("authorization code replayed for client {}; revoking its tokens", stored.clientId());
            store.revokeTokensOfClientAndUser(stored.clientId(), stored.userId(), clock.instant());
            throw new OAuthException("invalid_grant", "código já utilizado");
        }
        if (!stored.isUsable(clock.instant())) {
            throw new OAuthException("invalid_grant", "código expirado");
        }
        if (!stored.clientId().equals(clientId)) {
            throw new OAuthException("invalid_grant", "o código pertence a outro cliente");
        }
        if (!stored.redirectUri().equals(redirectUri)) {
            throw new OAuthException("invalid_grant", "redirect_uri diferente do usado na autorização");
        }
        if (!Pkce.verify(codeVerifier, stored.codeChallenge(), stored.codeChallengeMethod())) {
            throw new OAuthException("invalid_grant", "code_verifier não confere");
        }
        authenticateClient(stored.clientId(), clientSecret);

        store.markAuthorizationCodeUsed(stored.codeHash(), clock.instant());
        return issueTokens(stored.clientId(), stored.userId(), stored.scope(), stored.resource());
    }

    /**
     * Rotates a refresh token: the old one is revoked as the new pair is
     * issued.
     */
    public Tokens refresh(String refreshToken, String clientId, String clientSecret) {
        IssuedToken stored = store.findToken(Secrets.hash(refreshToken))
                .filter(token -> token.kind() == IssuedToken.Kind.REFRESH)
                .orElseThrow(() -> new OAuthException("invalid_grant", "refresh_token inválido"));

        if (!stored.isUsable(clock.instant())) {
            throw new OAuthException("invalid_grant", "refresh_token expirado ou revogado");
        }
        if (!stored.clientId().equals(clientId)) {
            throw new OAuthException("invalid_grant", "o refresh_token pertence a outro cliente");
        }
        authenticateClient(clientId, clientSecret);

        store.revokeToken(stored.tokenHash(), clock.instant());
        return issueTokens(stored.clientId(), stored.userId(), stored.scope(), stored.resource());
    }

    private void authenticateClient(String clientId, String clientSecret) {
        OAuthClient client = store.findClient(clientId)
                .orElseThrow(() -> new OAuthException("invalid_client", "client_id desconhecido"));
        if (client.isPublic()) {
            // Public clients have no secret to check.
            return;
        }
        if (clientSecret == null
                || !Secrets.matches(Secrets.hash(clientSecret), client.clientSecretHash())) {
            throw new OAuthException("invalid_client", "client_secret inválido");
        }
    }

    private Tokens issueTokens(String clientId, UserId userId, String scope, String resource) {
        Instant now = clock.instant();

        String access = Secrets.generate();
        store.saveToken(new IssuedToken(Secrets.hash(access), IssuedToken.Kind.ACCESS, clientId,
                userId, scope, resource, now, now.plus(ACCESS_TTL), null));

        String refresh = Secrets.generate();
        store.saveToken(new IssuedToken(Secrets.hash(refresh), IssuedToken.Kind.REFRESH, clientId,
                userId, scope, resource, now, now.plus(REFRESH_TTL), null));

        return new Tokens(access, refresh, ACCESS_TTL.toSeconds(), scope);
    }

    // ---------------------------------------------------------------- sessions

    /** Revokes a token; an unknown token is silently ignored. */
    public void revoke(String token) {
        store.findToken(Secrets.hash(token))
                .ifPresent(found -> store.revokeToken(found.tokenHash(), clock.instant()));
    }

    public List<IssuedToken> activeSessionsOf(UserId userId) {
        return store.findActiveTokensOfUser(userId, clock.instant());
    }

    public void revokeAllOf(UserId userId, String clientId) {
        store.revokeTokensOfClientAndUser(clientId, userId, clock.instant());
    }

    // ---------------------------------------------------------------- value types

    /** A registered client and the one-time secret, when it is confidential. */
    public record Registration(OAuthClient client, String secret) {}

    /** A validated authorization request. */
    public record AuthorizationRequest(
            OAuthClient client,
            String redirectUri,
            String codeChallenge,
            String codeChallengeMethod,
            String scope,
            String resource,
            String state) {}

    /** A token pair as the token endpoint returns it. */
    public record Tokens(String accessToken, String refreshToken, long expiresInSeconds, String scope) {}

    /** Carries the error code OAuth clients expect back, not just a message. */
    public static class OAuthException extends RuntimeException {

        private final String error;

        public OAuthException(String error, String description) {
            super(description);
            this.error = error;
        }

        public String error() {
            return error;
        }
    }
}
