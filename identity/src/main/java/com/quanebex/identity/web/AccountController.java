package com.quanebex.identity.web;

import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.service.AccountService;
import com.quanebex.identity.service.IdentitySettings;
import com.quanebex.identity.service.OAuthService;
import com.quanebex.metamodel.error.DomainException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The browser side of identity: signing in, signing up, and the account page
 * where a user manages their keys and sessions.
 *
 * <p>Server-rendered: each page posts a form, and the controller either
 * re-renders the page or redirects.
 */
@RestController
public class AccountController {

    /** Session key holding the signed-in user id. */
    static final String SESSION_USER = "com.quanebex.identity.user";

    /** Session key holding a newly created raw API key until the account page shows it. */
    private static final String SESSION_FRESH_KEY = "com.quanebex.identity.freshKey";

    private final AccountService accounts;
    private final OAuthService oauth;
    private final IdentitySettings settings;
    private final String runUrl;

    public AccountController(
            AccountService accounts,
            OAuthService oauth,
            IdentitySettings settings,
            String runUrl) {
        this.accounts = accounts;
        this.oauth = oauth;
        this.settings = settings;
        this.runUrl = runUrl;
    }

    /** The signed-in user, or {@link Optional#empty()} when there is no session. */
    static Optional<UserId> loggedIn(HttpSession session) {
        Object id = session.getAttribute(SESSION_USER);
        return id instanceof String value ? Optional.of(UserId.of(value)) : Optional.empty();
    }

    private ResponseEntity<String> html(String body) {
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(body);
    }

    private ResponseEntity<String> redirect(String location) {
        return ResponseEntity
                .status(HttpStatus.SEE_OTHER)
                .location(URI.create(location))
                .build();
    }

    /**
     * A {@code next} parameter is only honoured when it is a site-local path.
     * Accepting an absolute URL after login would make this endpoint an open
     * redirector.
     */
    private String safeNext(String next) {
        if (next != null && next.startsWith("/") && !next.startsWith("//")) {
            return next;
        }
        return "/account";
    }

    // -------------------------------------------------------------------------
    // Public pages.

    @GetMapping("/")
    public ResponseEntity<String> home(HttpSession session) {
        if (loggedIn(session).isPresent()) {
            return redirect("/account");
        }
        return html(Pages.landing());
    }

    @GetMapping("/login")
    public ResponseEntity<String> loginPage(
            @RequestParam(required = false) String next,
            @RequestParam(required = false) String error,
            @RequestParam(required = false) String info) {
        return html(Pages.login(safeNext(next), error, info));
    }

    @PostMapping("/login")
    public ResponseEntity<String> login(
            @RequestParam String email,
            @RequestParam String password,
            @RequestParam(required = false) String next,
            HttpSession session,
            HttpServletRequest request) {
        Optional<User> user = accounts.authenticate(email, password.toCharArray());
        if (user.isEmpty()) {
            // One message for every failure.
            return html(Pages.login(safeNext(next), "E-mail ou senha incorretos.", null));
        }
        // A new session id on sign-in, so an id known before it never becomes the user's.
        request.changeSessionId();
        session.setAttribute(SESSION_USER, user.get().id().value());
        return redirect(safeNext(next));
    }

    @GetMapping("/signup")
    public ResponseEntity<String> signupPage(@RequestParam(required = false) String next) {
        return html(Pages.signup(safeNext(next), null));
    }

    @PostMapping("/signup")
    public ResponseEntity<String> signup(
            @RequestParam String email,
            @RequestParam(required = false) String name,
            @RequestParam String password,
            @RequestParam(required = false) String next,
            HttpSession session,
            HttpServletRequest request) {
        try {
            User user = accounts.signUp(email, name, password.toCharArray());
            request.changeSessionId();
            session.setAttribute(SESSION_USER, user.id().value());
            return redirect(safeNext(next));
        } catch (DomainException e) {
            return html(Pages.signup(safeNext(next), e.getMessage()));
        }
    }

    @PostMapping("/logout")
    public ResponseEntity<String> logout(HttpSession session) {
        session.invalidate();
        return redirect("/login?info=Sess%C3%A3o+encerrada.");
    }

    // -------------------------------------------------------------------------
    // The account page.

    @GetMapping("/account")
    public ResponseEntity<String> account(
            @RequestParam(required = false) String key,
            @RequestParam(required = false) String error,
            HttpSession session) {
        Optional<UserId> userId = loggedIn(session);
        if (userId.isEmpty()) {
            return redirect("/login?next=/account");
        }
        Optional<User> user = accounts.find(userId.get());
        if (user.isEmpty()) {
            // The row is gone; a stale session must not keep working.
            session.invalidate();
            return redirect("/login");
        }
        Object fresh = session.getAttribute(SESSION_FRESH_KEY);
        session.removeAttribute(SESSION_FRESH_KEY);
        String freshSecret = fresh instanceof String value ? value : null;
        return html(AccountPage.render(
                user.get(),
                accounts.apiKeysOf(userId.get()),
                oauth.activeSessionsOf(userId.get()),
                settings.issuer(),
                runUrl,
                freshSecret,
                error));
    }

    @PostMapping("/account/keys")
    public ResponseEntity<String> createKey(@RequestParam String name, HttpSession session) {
        Optional<UserId> userId = loggedIn(session);
        if (userId.isEmpty()) {
            return redirect("/login?next=/account");
        }
        AccountService.NewApiKey created = accounts.createApiKey(userId.get(), name);
        // The raw secret is handed to the account page through the session
        // so it can be shown to the user once.
        session.setAttribute(SESSION_FRESH_KEY, created.secret());
        return redirect("/account");
    }

    @PostMapping("/account/keys/{keyId}/revoke")
    public ResponseEntity<String> revokeKey(@PathVariable String keyId, HttpSession session) {
        Optional<UserId> userId = loggedIn(session);
        if (userId.isEmpty()) {
            return redirect("/login?next=/account");
        }
        try {
            accounts.revokeApiKey(userId.get(), keyId);
            return redirect("/account");
        } catch (DomainException e) {
            return redirect("/account?error=" + e.getMessage().replace(' ', '+'));
        }
    }

    @PostMapping("/account/sessions/{clientId}/revoke")
    public ResponseEntity<String> revokeSession(
            @PathVariable String clientId, HttpSession session) {
        Optional<UserId> userId = loggedIn(session);
        if (userId.isEmpty()) {
            return redirect("/login?next=/account");
        }
        oauth.revokeAllOf(userId.get(), clientId);
        return redirect("/account");
    }
}
