/*
 * Runs OAuthService, AccountService and CredentialResolver together over a SqliteIdentityStore on
 * a migrated SQLite file inside a fresh temporary directory, so no data carries from one test to
 * the next. All three services read the same hand-moved clock, which lets tests step past code and
 * token lifetimes without waiting. Each test starts with one signed-up user and checks refusals by
 * the OAuth error code that OAuthException carries.
 */
package com.quanebex.identity.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.quanebex.identity.adapter.SqliteIdentityStore;
import com.quanebex.identity.model.Principal;
import com.quanebex.identity.model.UserId;
import com.quanebex.metamodel.storage.StorageMigrations;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

/** The rules of codes, tokens and keys, over the real store on a fresh SQLite file. */
class OAuthRulesTest {

    /**
     * A loopback redirect over plain http, which registration accepts.
     */
    private static final String REDIRECT = "http://127.0.0.1:7000/cb";
    /**
     * Every issued code is bound to this verifier; challenge() turns it into the S256 challenge.
     */
    private static final String VERIFIER = "verifier-0123456789-0123456789-0123456789-xyz";
    /**
     * The resource each code is issued for; tokens are expected to resolve for its origin and not
     * for any other.
     */
    private static final String RESOURCE = "http://localhost:8080/mcp";

    @TempDir
    Path dir;

    /**
     * One instance shared by all services, so advance() moves time for each of them at once.
     */
    private final MovingClock clock = new MovingClock();
    private SqliteIdentityStore store;
    private OAuthService oauth;
    private AccountService accounts;
    private CredentialResolver resolver;
    private UserId user;

    @BeforeEach
    void setUp() {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + dir.resolve("identity.db"));
        // Migrations create the identity tables before the store is first used.
        new StorageMigrations(dataSource).migrate();
        store = new SqliteIdentityStore(new JdbcTemplate(dataSource));
        oauth = new OAuthService(store, clock);
        accounts = new AccountService(store, clock);
        resolver = new CredentialResolver(store, clock);
        // The mixed-case e-mail lets the login test check that lookup ignores case.
        user = accounts.signUp("Ana@Example.com", "Ana", "12345678".toCharArray()).id();
    }

    /**
     * Computes the challenge with plain JDK calls rather than through Pkce, so an encoding
     * mismatch in Pkce shows up as a failed exchange.
     */
    private static String challenge(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /**
     * Validates an authorization request for the client, with the fixed challenge, S256, the test
     * resource and scope "s", then issues a code for the test user.
     */
    private String code(OAuthService.Registration client) throws Exception {
        return oauth.issueCode(oauth.validate(client.client().clientId(), REDIRECT, "code",
                challenge(VERIFIER), "S256", null, RESOURCE, "s"), user);
    }

    /**
     * Passes only when the call throws OAuthException whose error() equals the expected code; any
     * other exception fails the assertion.
     */
    private static void refused(Runnable call, String error) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(OAuthService.OAuthException.class,
                e -> assertThat(e.error()).isEqualTo(error));
    }

    @Test
    void redirectUrisMustBeSafeAtRegistrationAndRegisteredAtAuthorization() {
        // A plain-http redirect to a remote host and an empty list are refused; https, localhost
        // over http and a custom scheme are accepted, and passing false registers a public client.
        refused(() -> oauth.register("x", List.of("http://evil.example/cb"), false), "invalid_redirect_uri");
        refused(() -> oauth.register("x", List.of(), false), "invalid_redirect_uri");
        assertThat(oauth.register("x", List.of("https://app.example/cb", "http://localhost:1/cb",
                "myapp://auth"), false).client().isPublic()).isTrue();

        String clientId = oauth.register("x", List.of(REDIRECT), false).client().clientId();
        // At authorization only an exact registered URI passes: same host and port with another
        // path is refused.
        refused(() -> oauth.validate(clientId, "http://127.0.0.1:7000/other", "code", "c", "S256",
                null, null, null), "invalid_redirect_uri");
        refused(() -> oauth.validate(clientId, REDIRECT, "token", "c", "S256", null, null, null),
                "unsupported_response_type");
        // Only S256 is accepted; "plain" is refused as invalid_request.
        refused(() -> oauth.validate(clientId, REDIRECT, "code", "c", "plain", null, null, null),
                "invalid_request");
        refused(() -> oauth.validate("cli_unknown", REDIRECT, "code", "c", "S256", null, null, null),
                "invalid_client");
    }

    @Test
    void theCodeNeedsTheRightVerifierRedirectAndClientAndExpires() throws Exception {
        OAuthService.Registration client = oauth.register("x", List.of(REDIRECT), false);
        String clientId = client.client().clientId();
        String code = code(client);
        // A wrong verifier, redirect or client each give invalid_grant without using up the code,
        // since the exchange that follows still succeeds.
        refused(() -> oauth.exchangeCode(code, clientId, null, REDIRECT, VERIFIER + "x"), "invalid_grant");
        refused(() -> oauth.exchangeCode(code, clientId, null, "https://app.example/cb", VERIFIER), "invalid_grant");
        refused(() -> oauth.exchangeCode(code, "cli_other", null, REDIRECT, VERIFIER), "invalid_grant");
        assertThat(oauth.exchangeCode(code, clientId, null, REDIRECT, VERIFIER).scope()).isEqualTo(OAuthService.SCOPE);

        String late = code(client);
        // Six minutes after issue the code is refused, so codes are expected to live for less than
        // that.
        clock.advance(Duration.ofMinutes(6));
        refused(() -> oauth.exchangeCode(late, clientId, null, REDIRECT, VERIFIER), "invalid_grant");
    }

    @Test
    void aReplayedCodeRevokesThePairItGave() throws Exception {
        OAuthService.Registration client = oauth.register("x", List.of(REDIRECT), false);
        String code = code(client);
        OAuthService.Tokens tokens = oauth.exchangeCode(code, client.client().clientId(), null, REDIRECT, VERIFIER);
        assertThat(resolver.resolve(tokens.accessToken(), "http://localhost:8080")).isPresent();

        // Replaying a code that was already exchanged fails and also revokes what it issued: the
        // access token stops resolving and the refresh token is refused.
        refused(() -> oauth.exchangeCode(code, client.client().clientId(), null, REDIRECT, VERIFIER), "invalid_grant");
        assertThat(resolver.resolve(tokens.accessToken(), "http://localhost:8080")).isEmpty();
        refused(() -> oauth.refresh(tokens.refreshToken(), client.client().clientId(), null), "invalid_grant");
    }

    @Test
    void refreshRotatesAndConfidentialClientsProveTheirSecret() throws Exception {
        OAuthService.Registration client = oauth.register("x", List.of(REDIRECT), true);
        String clientId = client.client().clientId();
        String code = code(client);
        // For a confidential client a wrong secret gives invalid_client, and the code can still be
        // exchanged afterwards with the right one.
        refused(() -> oauth.exchangeCode(code, clientId, "wrong", REDIRECT, VERIFIER), "invalid_client");
        OAuthService.Tokens first = oauth.exchangeCode(code, clientId, client.secret(), REDIRECT, VERIFIER);

        // A missing secret is invalid_client; an access token offered as a refresh token is
        // invalid_grant.
        refused(() -> oauth.refresh(first.refreshToken(), clientId, null), "invalid_client");
        refused(() -> oauth.refresh(first.accessToken(), clientId, client.secret()), "invalid_grant");
        OAuthService.Tokens second = oauth.refresh(first.refreshToken(), clientId, client.secret());
        // Refresh rotates: the first refresh token is refused once it has been used.
        refused(() -> oauth.refresh(first.refreshToken(), clientId, client.secret()), "invalid_grant");
        assertThat(second.accessToken()).isNotEqualTo(first.accessToken());
    }

    @Test
    void onlyAFreshAccessTokenForThisResourceAuthenticates() throws Exception {
        OAuthService.Registration client = oauth.register("x", List.of(REDIRECT), false);
        OAuthService.Tokens tokens = oauth.exchangeCode(code(client), client.client().clientId(), null, REDIRECT, VERIFIER);

        // The access token resolves to an OAuth principal for the server's origin only, and a
        // refresh token never resolves.
        assertThat(resolver.resolve(tokens.accessToken(), "http://localhost:8080"))
                .get().extracting(Principal::authMethod).isEqualTo(Principal.AuthMethod.OAUTH);
        assertThat(resolver.resolve(tokens.accessToken(), "https://other.example")).isEmpty();
        assertThat(resolver.resolve(tokens.refreshToken(), "http://localhost:8080")).isEmpty();
        // The two active sessions are the access and refresh tokens; 61 minutes later only one
        // remains, so access tokens are expected to expire within that time and refresh tokens
        // later.
        assertThat(oauth.activeSessionsOf(user)).hasSize(2);

        clock.advance(Duration.ofMinutes(61));
        assertThat(resolver.resolve(tokens.accessToken(), "http://localhost:8080")).isEmpty();
        assertThat(oauth.activeSessionsOf(user)).hasSize(1);
    }

    @Test
    void anApiKeyWorksUntilRevokedAndRecordsItsUse() {
        // A blank name falls back to the default name "sem nome", and the displayed prefix is the
        // start of the secret.
        AccountService.NewApiKey created = accounts.createApiKey(user, "  ");
        assertThat(created.secret()).startsWith(CredentialResolver.API_KEY_PREFIX);
        assertThat(created.key().name()).isEqualTo("sem nome");
        assertThat(created.secret()).startsWith(created.key().prefix());

        clock.advance(Duration.ofMinutes(1));
        // The resolver ignores surrounding spaces, and the principal's owner id is the user's own
        // id.
        assertThat(resolver.resolve(" " + created.secret() + " ", null)).get()
                .extracting(Principal::ownerId).hasToString(user.value());
        // A successful resolve records its use at the current clock instant.
        assertThat(accounts.apiKeysOf(user).getFirst().lastUsedAt()).isEqualTo(clock.instant());
        assertThat(resolver.resolve(CredentialResolver.API_KEY_PREFIX + "unknown", null)).isEmpty();

        UserId other = accounts.signUp("bob@example.com", null, "12345678".toCharArray()).id();
        // Another user cannot revoke the key and gets a message containing "não encontrada"; only
        // the owner's revocation makes the key stop resolving.
        assertThatThrownBy(() -> accounts.revokeApiKey(other, created.key().id()))
                .hasMessageContaining("não encontrada");
        accounts.revokeApiKey(user, created.key().id());
        assertThat(resolver.resolve(created.secret(), null)).isEmpty();
    }

    @Test
    void loginIgnoresCaseOfTheEmailAndChecksThePassword() {
        // Surrounding spaces and upper case in the e-mail are accepted, a password one digit off
        // fails, and the stored hash does not contain the plain password.
        assertThat(accounts.authenticate(" ANA@example.com ", "12345678".toCharArray())).isPresent();
        assertThat(accounts.authenticate("ana@example.com", "12345679".toCharArray())).isEmpty();
        assertThat(accounts.find(user).orElseThrow().passwordHash()).doesNotContain("12345678");
    }

    /** A clock that tests move forward by hand. */
    private static final class MovingClock extends Clock {
        /**
         * A fixed starting instant that only advance() moves.
         */
        private Instant now = Instant.parse("2026-01-01T10:00:00Z");

        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns itself and ignores the zone; the tests read only instant().
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}
