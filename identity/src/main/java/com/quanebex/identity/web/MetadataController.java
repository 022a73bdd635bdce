/*
 * Serves the OAuth discovery documents as JSON maps built on each request from IdentitySettings.
 * The protected-resource document answers on the bare well-known path and on any path below it,
 * handing the remaining suffix to settings.resourceFor. Both documents name the same issuer with
 * one trailing slash dropped. The authorization-server document answers 404 unless the controller
 * was built with authorizationServer set to true.
 */
package com.quanebex.identity.web;

import com.quanebex.identity.service.IdentitySettings;
import com.quanebex.identity.service.OAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The well-known metadata documents: the protected-resource metadata (RFC 9728), for the resource
 * itself and per path under it, and, when this server is its own authorization server, the
 * authorization-server metadata (RFC 8414) of the {@code /oauth/*} endpoints.
 */
@RestController
public class MetadataController {

    private static final String PROTECTED_RESOURCE = "/.well-known/oauth-protected-resource";

    private final IdentitySettings settings;
    /**
     * Fixed at construction; it decides only whether the authorization-server document is served
     * or answered with 404.
     */
    private final boolean authorizationServer;

    /**
     * @param authorizationServer true when this server runs the authorization server at its
     *     issuer address and so publishes that server's metadata document
     */
    public MetadataController(IdentitySettings settings, boolean authorizationServer) {
        this.settings = settings;
        this.authorizationServer = authorizationServer;
    }

    @GetMapping({PROTECTED_RESOURCE, PROTECTED_RESOURCE + "/**"})
    public Map<String, Object> protectedResource(HttpServletRequest request) {
        // Strips the well-known prefix, so "/.well-known/oauth-protected-resource/mcp" gives
        // "/mcp" and the bare path gives "".
        String path = request.getRequestURI().substring(PROTECTED_RESOURCE.length());
        // LinkedHashMap keeps the keys in insertion order in the serialised JSON.
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("resource", settings.resourceFor(path));
        document.put("authorization_servers", List.of(issuer()));
        document.put("scopes_supported", List.of(OAuthService.SCOPE));
        document.put("bearer_methods_supported", List.of("header"));
        return document;
    }

    @GetMapping("/.well-known/oauth-authorization-server")
    public ResponseEntity<Map<String, Object>> authorizationServer() {
        if (!authorizationServer) {
            // Answering 404 rather than an empty document leaves clients to find the authorization
            // server elsewhere, through the authorization_servers entry.
            return ResponseEntity.notFound().build();
        }
        String issuer = issuer();
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        // Each endpoint is the issuer plus a fixed path; issuer() drops the trailing slash first,
        // so an issuer ending in "/" does not give a double slash before "oauth".
        document.put("authorization_endpoint", issuer + "/oauth/authorize");
        document.put("token_endpoint", issuer + "/oauth/token");
        document.put("registration_endpoint", issuer + "/oauth/register");
        document.put("revocation_endpoint", issuer + "/oauth/revoke");
        document.put("scopes_supported", List.of(OAuthService.SCOPE));
        document.put("response_types_supported", List.of("code"));
        document.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
        document.put("code_challenge_methods_supported", List.of("S256"));
        // "none" is for public clients that have no secret, "client_secret_post" for confidential
        // ones that send their secret in the request body.
        document.put("token_endpoint_auth_methods_supported", List.of("none", "client_secret_post"));
        return ResponseEntity.ok(document);
    }

    private String issuer() {
        String issuer = settings.issuer();
        // Only one trailing slash is removed; an issuer with none is returned as it is.
        return issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
    }
}
