package com.quanebex.identity.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.identity.model.Principal;
import com.quanebex.identity.service.CredentialResolver;
import com.quanebex.identity.service.IdentitySettings;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Resolves the caller on every request and gates the protected surface.
 *
 * <p><b>Outcomes.</b>
 * <ol>
 *   <li>A credential was presented and it is valid: a {@link Principal} is
 *       attached and the request proceeds.</li>
 *   <li>A credential was presented on a protected route and it is not valid:
 *       {@code 401} with {@code error="invalid_token"}.</li>
 *   <li>No valid credential, and either the route is public or the settings
 *       allow anonymous calls: the request proceeds, attributed to the legacy
 *       owner. In transition mode every such call to a protected route is
 *       logged.</li>
 *   <li>Anything else: {@code 401} with a {@code WWW-Authenticate} header that
 *       points at the Protected Resource Metadata document.</li>
 * </ol>
 *
 * <p><b>The path-embedded credential.</b> A client that cannot set a header
 * embeds the key in the URL as {@code /k/{key}/...}. That is carried by a
 * request wrapper that reports the <em>stripped</em> path, so everything
 * downstream routes as if the prefix were never there.
 */
public class IdentityFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(IdentityFilter.class);

    private static final String KEY_PATH_PREFIX = "/k/";

    /**
     * Paths that must stay public. They participate in the auth flows
     * themselves; gating them would make it impossible to obtain a credential
     * in the first place.
     */
    private static final List<String> PUBLIC_PREFIXES = List.of(
            "/login",
            "/signup",
            "/logout",
            "/account",
            "/oauth/",
            "/.well-known/",
            "/mcpsr/",
            "/docs",
            "/download/",
            "/favicon.ico");

    private final CredentialResolver resolver;
    private final IdentitySettings settings;
    private final ObjectMapper objectMapper;

    public IdentityFilter(
            CredentialResolver resolver, IdentitySettings settings, ObjectMapper objectMapper) {
        this.resolver = resolver;
        this.settings = settings;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        PathCredential fromPath = PathCredential.of(request.getRequestURI());
        String credential = fromPath.credential() != null ? fromPath.credential() : headerCredential(request);
        HttpServletRequest effective = fromPath.credential() != null ? strip(request, fromPath) : request;

        String path = effective.getRequestURI();
        boolean publicRoute = isPublic(path);

        Optional<Principal> principal = resolver.resolve(credential, settings.resourceOrigin());

        if (principal.isEmpty() && credential != null && !publicRoute) {
            // A credential was presented and it is bad: refuse rather than
            // attribute the request to the anonymous owner.
            unauthorized(response, path, "invalid_token", "the credential presented is not valid");
            return;
        }

        if (principal.isEmpty()) {
            if (!settings.allowsAnonymous() && !publicRoute) {
                unauthorized(response, path, null, "a credential is required");
                return;
            }
            if (settings.mode() == IdentitySettings.Mode.TRANSITION && !publicRoute) {
                log.warn("anonymous call to {} {} attributed to '{}'",
                        request.getMethod(), effective.getRequestURI(), settings.legacyOwner());
            }
            principal = Optional.of(resolver.anonymous(settings.legacyOwner()));
        }

        effective.setAttribute(Principals.ATTRIBUTE, principal.get());
        chain.doFilter(effective, response);
    }

    private boolean isPublic(String path) {
        if (path == null || "/".equals(path)) {
            return true;
        }
        return PUBLIC_PREFIXES.stream().anyMatch(path::startsWith);
    }

    private String headerCredential(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (authorization != null
                && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return authorization.substring(7).trim();
        }
        // Alternative header; the value is treated exactly like a bearer token.
        String alternative = request.getHeader("X-API-Key");
        if (alternative != null && !alternative.isBlank()) {
            return alternative.trim();
        }
        // Last resort: a query or form parameter.
        String param = request.getParameter("api_key");
        return param == null || param.isBlank() ? null : param.trim();
    }

    private void unauthorized(
            HttpServletResponse response, String requestPath, String error, String description)
            throws IOException {
        StringBuilder challenge = new StringBuilder("Bearer resource_metadata=\"")
                .append(settings.protectedResourceMetadataUrl(requestPath))
                .append('"');
        if (error != null) {
            challenge.append(", error=\"").append(error).append('"');
        }
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, challenge.toString());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error == null ? "unauthorized" : error);
        body.put("error_description", description);
        body.put("resource_metadata", settings.protectedResourceMetadataUrl(requestPath));
        objectMapper.writeValue(response.getOutputStream(), body);
    }

    /**
     * A view of the request whose path is the one <em>after</em> the embedded
     * credential. Every path-based lookup downstream (servlet mapping,
     * controller routing) then behaves as though a client had called the
     * unprefixed URL.
     */
    private HttpServletRequest strip(HttpServletRequest request, PathCredential path) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                return path.remainingPath();
            }

            @Override
            public String getServletPath() {
                return path.remainingPath();
            }

            @Override
            public StringBuffer getRequestURL() {
                StringBuffer url = request.getRequestURL();
                int i = url.indexOf(request.getRequestURI());
                return i < 0 ? url : url.replace(i, url.length(), path.remainingPath());
            }
        };
    }

    /**
     * Splits {@code /k/{key}/mcp} into the key and the path that remains.
     */
    private record PathCredential(String credential, String remainingPath) {

        static PathCredential of(String uri) {
            if (uri == null || !uri.startsWith(KEY_PATH_PREFIX)) {
                return new PathCredential(null, uri);
            }
            int end = uri.indexOf('/', KEY_PATH_PREFIX.length());
            if (end < 0) {
                return new PathCredential(uri.substring(KEY_PATH_PREFIX.length()), "/");
            }
            return new PathCredential(
                    uri.substring(KEY_PATH_PREFIX.length(), end), uri.substring(end));
        }
    }
}
