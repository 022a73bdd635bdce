/*
 * Drives the identity features end to end over a real server on a random port, in strict security
 * mode with a public URL configured, and with fresh storage. TestHttp instances act either as
 * browsers that keep the session from sign-up or login, or as API clients that send a credential
 * per request. The helpers create logged-in accounts and mint API keys by reading them off the
 * account page. The tests cover the sign-up and login pages, API keys in each accepted position
 * and their per-owner scoping, the challenges of strict mode, the discovery documents, and the
 * OAuth authorization-code flow with PKCE, refresh rotation and revocation.
 */
package com.prilalix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Accounts, API keys, OAuth and the pages, with the server in strict mode. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"studio.security.mode=strict", "studio.security.public-url=https://studio.example/"})
class IdentityWebTest {

    // A loopback callback address, which registration accepts for a client without a secret,
    // unlike the non-loopback http address refused in the OAuth test.
    private static final String REDIRECT = "http://127.0.0.1:7000/cb";

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws Exception {
        // Points this Spring context at new storage, so accounts and keys created here start from
        // an empty store.
        TestHttp.freshStorage(registry);
    }

    @LocalServerPort
    int port;

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // Returns the first capture group of the first match. When nothing matches, the assertion
    // fails and shows both the pattern and the searched text.
    private static String find(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        assertThat(matcher.find()).as("%s in %s", pattern, text).isTrue();
        return matcher.group(1);
    }

    // Sign-up answers 303 and, as the OAuth test shows, sets the session cookie, so the returned
    // browser is already logged in as the new account.
    private TestHttp signedUp(String email) {
        TestHttp browser = new TestHttp(port);
        assertThat(browser.form("/signup", "email=" + encode(email) + "&password=12345678").statusCode())
                .isEqualTo(303);
        return browser;
    }

    // The key name is fixed, since each account here needs only one key. The full key is read from
    // the element with id fresh-key. The next account view no longer shows it in full (see the key
    // test), so this read must follow the creation immediately.
    private String newKey(TestHttp browser) {
        browser.form("/account/keys", "name=cliente");
        return find("id=\"fresh-key\">([^<]+)<", browser.get("/account").body());
    }

    @Test
    void pagesSignUpLogInAndOut() {
        TestHttp browser = new TestHttp(port);
        assertThat(browser.get("/").body()).contains("/signup");
        assertThat(browser.form("/signup", "email=not-an-email&password=12345678").body())
                .contains("informe um e-mail válido");
        // Sign-up rejects a malformed e-mail and a password shorter than eight characters, and
        // each error shows its own message on the returned page.
        assertThat(browser.form("/signup", "email=pages@x.com&password=short").body()).contains("8 caracteres");
        signedUp("pages@x.com");
        // E-mails are compared without regard to case, so an upper-case variant of a registered
        // address is reported as an existing account.
        assertThat(browser.form("/signup", "email=PAGES@x.com&password=12345678").body())
                .contains("já existe uma conta");

        String wrongPassword = browser.form("/login", "email=pages@x.com&password=87654321").body();
        String unknownEmail = browser.form("/login", "email=nobody@x.com&password=12345678").body();
        // A wrong password and an unknown e-mail give the very same page, so the login form does
        // not tell which addresses have accounts.
        assertThat(wrongPassword).contains("E-mail ou senha incorretos.").isEqualTo(unknownEmail);
        // Without a session the account page redirects to the login page instead of rendering.
        assertThat(browser.get("/account").headers().firstValue("Location")).hasValueSatisfying(
                location -> assertThat(location).contains("/login"));

        // Login matches the e-mail in any case, redirects to the next parameter, and starts a
        // session with a JSESSIONID cookie.
        HttpResponse<String> login = browser.form("/login", "email=Pages@X.com&password=12345678&next=/account");
        assertThat(login.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/account"));
        assertThat(login.headers().firstValue("Set-Cookie")).hasValueSatisfying(c -> assertThat(c).startsWith("JSESSIONID="));
        assertThat(browser.get("/account").body()).contains("pages@x.com", "Nenhuma chave ainda.");
        assertThat(browser.form("/logout", "").statusCode()).isEqualTo(303);
        // After logout the same browser is redirected from the account page again, so the session
        // is gone.
        assertThat(browser.get("/account").statusCode()).isEqualTo(303);
    }

    @Test
    void apiKeysAuthenticateEveryFormUntilRevoked() {
        TestHttp ana = signedUp("ana@x.com");
        String key = newKey(ana);
        String account = ana.get("/account").body();
        // Once created, the key appears on the account page only as its first ten characters and
        // an ellipsis, next to a revoke control.
        assertThat(account).doesNotContain(key).contains(key.substring(0, 10) + "…", "Revogar");

        TestHttp client = new TestHttp(port);
        // The same key is accepted as a Bearer token, in the X-API-Key header, in the api_key
        // query parameter, and as a path segment of the /k/ MCP endpoint. All four see the one
        // application made here.
        assertThat(client.json("POST", "/api/applications", Map.of("name", "Da Ana"), "Authorization", "Bearer " + key)
                .statusCode()).isEqualTo(201);
        assertThat(client.ok("list_applications", Map.of(), "X-API-Key", key).get("applications")).hasSize(1);
        assertThat(TestHttp.read(client.get("/api/applications?api_key=" + key).body()).get("applications"))
                .hasSize(1);
        assertThat(client.rpc("/k/" + key + "/mcp", "tools/call",
                Map.of("name", "list_applications", "arguments", Map.of()))
                .at("/result/structuredContent/applications/0/name").asText()).isEqualTo("Da Ana");

        String bobKey = newKey(signedUp("bob@x.com"));
        // A key from a second account lists none of the first account's applications. Fetching the
        // first account's application by id with it answers 404, the same status as a missing id.
        assertThat(client.ok("list_applications", Map.of(), "Authorization", "Bearer " + bobKey)
                .get("applications")).isEmpty();
        String anaApp = TestHttp.read(client.get("/api/applications", "X-API-Key", key).body())
                .at("/applications/0/applicationId").asText();
        assertThat(client.get("/api/applications/" + anaApp, "X-API-Key", bobKey).statusCode()).isEqualTo(404);

        // The revoke path is taken from the account page read before revocation, which carries the
        // key's id rather than the key.
        ana.form("/account/keys/" + find("/account/keys/([^/]+)/revoke", account) + "/revoke", "");
        assertThat(ana.get("/account").body()).contains("revogada");
        HttpResponse<String> revoked = client.get("/api/applications", "Authorization", "Bearer " + key);
        assertThat(revoked.statusCode()).isEqualTo(401);
        // A revoked key gets 401 with error="invalid_token" in the challenge header, and an
        // unknown key in the /k/ path is refused the same way.
        assertThat(revoked.headers().firstValue("WWW-Authenticate")).hasValueSatisfying(
                header -> assertThat(header).contains("error=\"invalid_token\""));
        assertThat(client.json("POST", "/k/msr_unknown/mcp", "{}").statusCode()).isEqualTo(401);
    }

    @Test
    void strictModeChallengesCallsWithoutACredentialButNotPublicRoutes() {
        TestHttp anonymous = new TestHttp(port);
        // In strict mode a call without any credential is refused with 401. The challenge points
        // at the protected-resource metadata built from the configured public URL plus the path of
        // the called resource.
        HttpResponse<String> challenged = anonymous.json("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}");
        assertThat(challenged.statusCode()).isEqualTo(401);
        assertThat(challenged.headers().firstValue("WWW-Authenticate")).hasValue(
                "Bearer resource_metadata=\"https://studio.example/.well-known/oauth-protected-resource/mcp\"");
        assertThat(anonymous.get("/api/applications").statusCode()).isEqualTo(401);
        // The documentation stays public: even a bad Bearer token does not stop it from being
        // served.
        assertThat(anonymous.get("/docs/index.html", "Authorization", "Bearer msr_bad").statusCode()).isEqualTo(200);
    }

    @Test
    void wellKnownDocumentsAndTheGuide() {
        TestHttp anonymous = new TestHttp(port);
        String origin = "https://studio.example";
        // The metadata for /mcp names that resource under the public origin, with the origin as
        // its authorization server. The root metadata names the bare origin.
        JsonNode resource = TestHttp.read(anonymous.get("/.well-known/oauth-protected-resource/mcp").body());
        assertThat(resource.get("resource").asText()).isEqualTo(origin + "/mcp");
        assertThat(resource.get("authorization_servers").get(0).asText()).isEqualTo(origin);
        assertThat(TestHttp.read(anonymous.get("/.well-known/oauth-protected-resource").body())
                .get("resource").asText()).isEqualTo(origin);

        JsonNode server = TestHttp.read(anonymous.get("/.well-known/oauth-authorization-server").body());
        assertThat(server.get("issuer").asText()).isEqualTo(origin);
        assertThat(server.get("token_endpoint").asText()).isEqualTo(origin + "/oauth/token");
        // Only the S256 PKCE method is advertised, and the grants include authorization_code and
        // refresh_token.
        assertThat(server.get("code_challenge_methods_supported").toString()).isEqualTo("[\"S256\"]");
        assertThat(server.get("grant_types_supported").toString()).contains("authorization_code", "refresh_token");

        // The docs path redirects to its index page. The guide mentions the /k/ path, the
        // X-API-Key header and the stdio transport option, and the static assets are served
        // without a login.
        assertThat(anonymous.get("/docs").headers().firstValue("Location")).hasValue("/docs/index.html");
        assertThat(anonymous.get("/docs/index.html").body()).contains("/k/", "X-API-Key", "--studio.mcp.transport=stdio");
        assertThat(anonymous.get("/mcpsr/app.js").body()).contains("data-copy");
        assertThat(anonymous.get("/mcpsr/app.css").statusCode()).isEqualTo(200);
    }

    @Test
    void oauthAuthorizesExchangesRefreshesAndRevokes() throws Exception {
        TestHttp app = new TestHttp(port);
        // Registration is refused with 400 when a redirect URI is neither https nor a loopback
        // address.
        assertThat(app.json("POST", "/oauth/register", Map.of("redirect_uris", new String[] {"http://evil.example/cb"}))
                .statusCode()).isEqualTo(400);
        JsonNode confidential = TestHttp.read(app.json("POST", "/oauth/register", Map.of("client_name", "Server app",
                "redirect_uris", new String[] {"https://app.example/cb"},
                "token_endpoint_auth_method", "client_secret_post")).body());
        // Registering with client_secret_post yields a client secret. The plain registration below
        // gives a public client, identified by client_id alone.
        assertThat(confidential.has("client_secret")).isTrue();
        HttpResponse<String> registered = app.json("POST", "/oauth/register",
                Map.of("client_name", "Desktop", "redirect_uris", new String[] {REDIRECT}));
        assertThat(registered.statusCode()).isEqualTo(201);
        String clientId = TestHttp.read(registered.body()).get("client_id").asText();

        String verifier = "a-long-enough-verifier-for-pkce-0123456789abcdef";
        // The PKCE challenge is the SHA-256 of the ASCII verifier, base64url-encoded without
        // padding, as the S256 method requires. The server recomputes it from the verifier sent at
        // the token exchange.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String query = "client_id=" + clientId + "&redirect_uri=" + encode(REDIRECT) + "&response_type=code"
                + "&code_challenge=" + challenge + "&code_challenge_method=S256&state=st";

        TestHttp browser = new TestHttp(port);
        // Without a session, the authorize request redirects to the login page with the whole
        // request carried in next.
        String toLogin = browser.get("/oauth/authorize?" + query).headers().firstValue("Location").orElseThrow();
        assertThat(toLogin).contains("/login?next=");
        String next = "/oauth/authorize?" + query;
        // The login page links to sign-up and sign-up links back to login, each keeping next. The
        // login form holds it in a hidden input with & escaped as &amp;.
        String signupPage = browser.get(find("href=\"(/signup[^\"]+)\"",
                browser.get(toLogin.substring(toLogin.indexOf("/login"))).body())).body();
        String loginPage = browser.get(find("href=\"(/login[^\"]+)\"", signupPage)).body();
        assertThat(find("name=\"next\" value=\"([^\"]+)\"", loginPage)).isEqualTo(next.replace("&", "&amp;"));
        // Signing up with next both logs the browser in and redirects straight back to the
        // authorize request.
        HttpResponse<String> signedUp = browser.form("/signup", "email=carla@x.com&password=12345678&next=" + encode(next));
        assertThat(signedUp.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith(next));
        assertThat(signedUp.headers().firstValue("Set-Cookie")).hasValueSatisfying(c -> assertThat(c).startsWith("JSESSIONID="));
        String consent = browser.get(next).body();
        // The consent page names the client in bold and shows the signed-in account.
        assertThat(consent).contains("<b>Desktop</b>", "carla@x.com");
        // Posting a decision without the csrf value from the consent page redirects nowhere and
        // shows an error page instead.
        HttpResponse<String> forged = browser.form("/oauth/authorize", query + "&decision=allow");
        assertThat(forged.headers().firstValue("Location")).isEmpty();
        assertThat(forged.body()).contains("Não foi possível autorizar");
        String form = query + "&csrf=" + find("name=\"csrf\" value=\"([^\"]+)\"", consent);
        // Denying redirects to the client's URI with error=access_denied and echoes the state it
        // was given.
        assertThat(browser.form("/oauth/authorize", form + "&decision=deny").headers().firstValue("Location")
                .orElseThrow()).startsWith(REDIRECT + "?").contains("error=access_denied", "state=st");
        // Allowing redirects with the authorization code, which is read from the Location header
        // up to the next parameter.
        String code = find("code=([^&]+)", browser.form("/oauth/authorize", form + "&decision=allow")
                .headers().firstValue("Location").orElseThrow());

        String exchange = "grant_type=authorization_code&code=" + code + "&client_id=" + clientId
                + "&redirect_uri=" + encode(REDIRECT) + "&code_verifier=";
        // A verifier that does not hash to the stored challenge is rejected with invalid_grant.
        // The correct one yields access and refresh tokens.
        assertThat(app.form("/oauth/token", exchange + "wrong-verifier").body()).contains("invalid_grant");
        JsonNode tokens = TestHttp.read(app.form("/oauth/token", exchange + verifier).body());
        String access = tokens.get("access_token").asText();
        // The OAuth access token works as a Bearer token for tool calls. The new client then shows
        // up on the account page with a disconnect control.
        assertThat(app.ok("create_application", Map.of("name", "Pela OAuth"), "Authorization", "Bearer " + access)
                .get("name").asText()).isEqualTo("Pela OAuth");
        assertThat(browser.get("/account").body()).contains(clientId, "Desconectar");

        String refresh = "grant_type=refresh_token&client_id=" + clientId + "&refresh_token="
                + tokens.get("refresh_token").asText();
        JsonNode rotated = TestHttp.read(app.form("/oauth/token", refresh).body());
        // Refresh rotates the tokens, so using the same refresh token a second time fails with
        // 400.
        assertThat(app.form("/oauth/token", refresh).statusCode()).isEqualTo(400);
        // Revoking the rotated access token makes it answer 401, while its refresh token still
        // works for one more exchange.
        assertThat(app.form("/oauth/revoke", "token=" + rotated.get("access_token").asText()).statusCode())
                .isEqualTo(200);
        assertThat(app.get("/api/applications", "Authorization", "Bearer " + rotated.get("access_token").asText())
                .statusCode()).isEqualTo(401);

        JsonNode again = TestHttp.read(app.form("/oauth/token", "grant_type=refresh_token&client_id=" + clientId
                + "&refresh_token=" + rotated.get("refresh_token").asText()).body());
        assertThat(again.has("access_token")).isTrue();
        // Disconnecting the client from the account page revokes everything issued to it. Its
        // listing disappears, and neither the newest access token nor the first one authorizes any
        // more.
        browser.form("/account/sessions/" + clientId + "/revoke", "");
        assertThat(browser.get("/account").body()).doesNotContain("Desconectar");
        assertThat(app.get("/api/applications", "Authorization", "Bearer " + again.get("access_token").asText())
                .statusCode()).isEqualTo(401);
        assertThat(app.get("/api/applications", "Authorization", "Bearer " + access).statusCode()).isEqualTo(401);
        // The authorization code is single use, so repeating the first exchange now fails with
        // 400.
        assertThat(app.form("/oauth/token", exchange + verifier).statusCode()).isEqualTo(400);
    }
}
