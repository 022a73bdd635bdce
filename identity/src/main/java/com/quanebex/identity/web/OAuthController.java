/*
 * Serves the OAuth authorization-code flow: client registration, the browser-facing authorize
 * step, the token endpoint and revocation. Request checks, code issuing and token handling all go
 * through OAuthService, and the controller only turns its results and its OAuthException into
 * responses: JSON 400 for register and token, an HTML page for the authorize step. The GET
 * authorize step validates the request and then either sends an anonymous user to login or renders
 * a consent form. That form carries every original parameter and a per-session token back to the
 * POST, which checks the token, validates the parameters again and only then issues a code.
 */
package com.quanebex.identity.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.service.AccountService;
import com.quanebex.identity.service.OAuthService;
import com.quanebex.identity.service.Secrets;

import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Os endpoints OAuth: registro, autorização, troca de código, renovação e revogação.
 */
@RestController
public class OAuthController {

    private static final Logger log = LoggerFactory.getLogger(OAuthController.class);

    /** Session key holding the anti-forgery token that the consent form must send back. */
    private static final String SESSION_CONSENT_TOKEN = "com.quanebex.identity.consentToken";

    /**
     * Handles validation, codes and tokens; accounts is used only to look up the e-mail shown on
     * the consent page.
     */
    private final OAuthService oauth;
    private final AccountService accounts;

    public OAuthController(OAuthService oauth, AccountService accounts) {
        this.oauth = oauth;
        this.accounts = accounts;
    }

    /** Registro dinâmico de clientes. Clientes públicos não recebem segredo. */
    @PostMapping(path = "/oauth/register", consumes = "application/json")
    public ResponseEntity<Map<String, Object>> register(@RequestBody JsonNode body) {
        // A missing "redirect_uris" yields a missing node whose forEach visits nothing, so the
        // list is simply empty and judging it is left to register.
        List<String> redirectUris = new ArrayList<>();
        body.path("redirect_uris").forEach(uri -> redirectUris.add(uri.asText()));
        // Only an absent field or the exact value "none" makes a public client; any other value,
        // even an unknown one such as "client_secret_basic", makes it confidential.
        String method = body.path("token_endpoint_auth_method").asText("none");
        boolean confidential = !"none".equals(method);

        try {
            OAuthService.Registration registration = oauth.register(
                    body.path("client_name").asText(null), redirectUris, confidential);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("client_id", registration.client().clientId());
            response.put("client_id_issued_at", registration.client().createdAt().getEpochSecond());
            // The secret and its expiry of 0, meaning it never expires under the dynamic
            // registration standard, appear only when register returned a secret.
            if (registration.secret() != null) {
                response.put("client_secret", registration.secret());
                response.put("client_secret_expires_at", 0);
            }
            response.put("client_name", registration.client().name());
            response.put("redirect_uris", registration.client().redirectUris());
            response.put("grant_types", List.of("authorization_code", "refresh_token"));
            response.put("response_types", List.of("code"));
            // The method reported back is derived from the confidential flag, not echoed: a
            // request asking for "client_secret_basic" is answered with "client_secret_post".
            response.put("token_endpoint_auth_method", confidential ? "client_secret_post" : "none");
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (OAuthService.OAuthException e) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", e.error(), "error_description", e.getMessage()));
        }
    }

    /** Tela de consentimento (ou início da autenticação). */
    @GetMapping("/oauth/authorize")
    public ResponseEntity<String> authorize(
            @RequestParam(name = "client_id", required = false) String clientId,
            @RequestParam(name = "redirect_uri", required = false) String redirectUri,
            @RequestParam(name = "response_type", required = false) String responseType,
            @RequestParam(name = "code_challenge", required = false) String codeChallenge,
            @RequestParam(name = "code_challenge_method", required = false) String codeChallengeMethod,
            @RequestParam(required = false) String scope,
            @RequestParam(required = false) String resource,
            @RequestParam(required = false) String state,
            HttpSession session) {

        // Validation runs before the login check, so a malformed request shows an error page even
        // to a user who is not signed in.
        OAuthService.AuthorizationRequest request;
        try {
            request = oauth.validate(clientId, redirectUri, responseType,
                    codeChallenge, codeChallengeMethod, scope, resource, state);
        } catch (OAuthService.OAuthException e) {
            // Sem um redirect_uri confiável, o erro fica na tela — nunca no redirect.
            return html(Pages.message("Erro", "Não foi possível autorizar", e.getMessage()));
        }

        Optional<UserId> userId = AccountController.loggedIn(session);
        if (userId.isEmpty()) {
            // The authorize URL is rebuilt from the raw parameters, leaving out nulls, and then
            // URL-encoded a second time as the login "next" value. Example: client_id=abc and
            // state="x y" give "/oauth/authorize?client_id=abc&state=x+y", sent as
            // "/login?next=%2Foauth%2Fauthorize%3Fclient_id%3Dabc%26state%3Dx%2By".
            String next = "/oauth/authorize?" + query(
                    "client_id", clientId, "redirect_uri", redirectUri, "response_type", responseType,
                    "code_challenge", codeChallenge, "code_challenge_method", codeChallengeMethod,
                    "scope", scope, "resource", resource, "state", state);
            // A 303 makes the browser follow with a GET.
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .location(URI.create("/login?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8)))
                    .build();
        }

        // Each original parameter is echoed into the consent form so the POST can validate the
        // same request, together with this session's anti-forgery token. Null parameters are left
        // out entirely, and every value is HTML-escaped by hidden().
        if (!(session.getAttribute(SESSION_CONSENT_TOKEN) instanceof String)) {
            // The token is created once per session and then reused, so every consent form
            // rendered in that session carries the same value.
            session.setAttribute(SESSION_CONSENT_TOKEN, Secrets.generate());
        }
        String hidden = hidden("csrf", (String) session.getAttribute(SESSION_CONSENT_TOKEN))
                + hidden("client_id", clientId) + hidden("redirect_uri", redirectUri)
                + hidden("response_type", responseType) + hidden("code_challenge", codeChallenge)
                + hidden("code_challenge_method", codeChallengeMethod) + hidden("scope", scope)
                + hidden("resource", resource) + hidden("state", state);
        // If no account is found for the id, the id's own value is shown in place of an e-mail.
        String email = accounts.find(userId.get()).map(User::email).orElse(userId.get().value());
        // The client name comes from the validated request, not from the raw client_id parameter.
        return html(Pages.consent(request.client().name(), email, hidden));
    }

    /** Decisão do consentimento. */
    @PostMapping(path = "/oauth/authorize", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<String> decide(
            @RequestParam(name = "client_id") String clientId,
            @RequestParam(name = "redirect_uri") String redirectUri,
            @RequestParam(name = "response_type") String responseType,
            @RequestParam(name = "code_challenge") String codeChallenge,
            @RequestParam(name = "code_challenge_method") String codeChallengeMethod,
            @RequestParam(required = false) String scope,
            @RequestParam(required = false) String resource,
            @RequestParam(required = false) String state,
            @RequestParam String decision,
            @RequestParam(required = false) String csrf,
            HttpSession session) {

        // An anonymous POST is sent to plain /login with no "next", so the consent request is
        // dropped and has to be started again.
        Optional<UserId> userId = AccountController.loggedIn(session);
        if (userId.isEmpty()) {
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .location(URI.create("/login")).build();
        }
        // Only a form this server rendered for this session carries its token; a form posted from
        // another site does not, and gets no code.
        if (!Secrets.matches(csrf, (String) session.getAttribute(SESSION_CONSENT_TOKEN))) {
            return html(Pages.message("Erro", "Não foi possível autorizar",
                    "o pedido não veio da tela de autorização; abra-a de novo"));
        }

        try {
            // The hidden fields come back from the browser, so the request is validated again
            // here, and the resulting validated request, not the raw parameters, is what the code
            // is issued for.
            OAuthService.AuthorizationRequest request = oauth.validate(
                    clientId, redirectUri, responseType, codeChallenge, codeChallengeMethod,
                    scope, resource, state);
            // Any decision other than exactly "allow" counts as a refusal. The denial is only
            // redirected after validation has passed, so it goes to a redirect_uri that validate
            // accepted.
            if (!"allow".equals(decision)) {
                return ResponseEntity.status(HttpStatus.SEE_OTHER)
                        .location(URI.create(redirectWith(redirectUri,
                                Map.of("error", "access_denied", "error_description", "o acesso foi recusado"),
                                state)))
                        .build();
            }
            // The code is bound to the validated request and to the signed-in user.
            String code = oauth.issueCode(request, userId.get());
            log.info("issued authorization code for client {} and user {}", clientId, userId.get());
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .location(URI.create(redirectWith(redirectUri, Map.of("code", code), state)))
                    .build();
        } catch (OAuthService.OAuthException e) {
            // A failure here, including in issueCode, is shown on the page rather than sent to the
            // client's redirect_uri.
            return html(Pages.message("Erro", "Não foi possível autorizar", e.getMessage()));
        }
    }

    /** Troca de código por tokens, ou renovação por refresh token. */
    @PostMapping(path = "/oauth/token", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<Map<String, Object>> token(
            @RequestParam(name = "grant_type") String grantType,
            @RequestParam(required = false) String code,
            @RequestParam(name = "redirect_uri", required = false) String redirectUri,
            @RequestParam(name = "code_verifier", required = false) String codeVerifier,
            @RequestParam(name = "refresh_token", required = false) String refreshToken,
            @RequestParam(name = "client_id", required = false) String clientId,
            @RequestParam(name = "client_secret", required = false) String clientSecret) {
        try {
            // grant_type is a required parameter, so it is never null here. An unknown value
            // throws inside the try block and becomes a 400 with "unsupported_grant_type".
            OAuthService.Tokens tokens = switch (grantType) {
                case "authorization_code" -> oauth.exchangeCode(
                        code, clientId, clientSecret, redirectUri, codeVerifier);
                case "refresh_token" -> oauth.refresh(refreshToken, clientId, clientSecret);
                default -> throw new OAuthService.OAuthException(
                        "unsupported_grant_type", "grant_type não suportado: " + grantType);
            };
            // refresh_token and scope are put in even when they are null, which LinkedHashMap
            // allows.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("access_token", tokens.accessToken());
            response.put("token_type", "Bearer");
            response.put("expires_in", tokens.expiresInSeconds());
            response.put("refresh_token", tokens.refreshToken());
            response.put("scope", tokens.scope());
            return ResponseEntity.ok().header("Cache-Control", "no-store").body(response);
        } catch (OAuthService.OAuthException e) {
            // Only the error code and its message are logged, never the submitted code, secret or
            // tokens.
            log.info("token request refused: {} - {}", e.error(), e.getMessage());
            return ResponseEntity.badRequest()
                    .header("Cache-Control", "no-store")
                    .body(Map.of("error", e.error(), "error_description", e.getMessage()));
        }
    }

    /** Revogação de token. Sempre 200. */
    @PostMapping(path = "/oauth/revoke", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<Void> revoke(@RequestParam String token) {
        // No OAuthException is caught and nothing is returned from revoke, so an unknown token
        // gets the same empty 200 as a known one.
        oauth.revoke(token);
        return ResponseEntity.ok().build();
    }

    /**
     * Error pages also go out with status 200.
     */
    private ResponseEntity<String> html(String body) {
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(body);
    }

    /**
     * A null value produces no field at all, so a required parameter that was missing on the GET
     * is also missing on the POST, and Spring rejects that POST before decide runs. Only the value
     * is escaped, because every name passed here is a constant.
     */
    private String hidden(String name, String value) {
        return value == null ? "" : ("<input type=\"hidden\" name=\"%s\" value=\"%s\">")
                .formatted(name, Pages.escape(value));
    }

    /**
     * Arguments alternate name, value; an odd count would index past the end. A pair with a null
     * value is skipped, and '&' is written only between pairs that are kept. Names are appended
     * without encoding. Example: ("a", "1", "b", null, "c", "x&y") gives "a=1&c=x%26y".
     */
    private String query(String... pairs) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            if (!query.isEmpty()) {
                query.append('&');
            }
            query.append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    private String redirectWith(String redirectUri, Map<String, String> parameters, String state) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(redirectUri);
        parameters.forEach(builder::queryParam);
        if (state != null) {
            builder.queryParam("state", state);
        }
        return builder.build().encode().toUriString();
    }
}
