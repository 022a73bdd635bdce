package com.quanebex.identity.service;

import java.util.Locale;

/**
 * Whether and how the server authenticates callers.
 *
 * @param mode who may call
 * @param legacyOwner the {@code user_id} historical rows belong to, used only
 *     in {@link Mode#TRANSITION}
 * @param issuer the authorization server, advertised in the metadata documents
 * @param resource this server's own address — the {@code resource} parameter
 *     clients must bind their tokens to
 */
public record IdentitySettings(Mode mode, String legacyOwner, String issuer, String resource) {

    /**
     * How authentication is enforced.
     */
    public enum Mode {

        /**
         * Everything is open. The default when nothing is configured.
         */
        OPEN,

        /**
         * Callers that authenticate get an identity; callers that do not are
         * treated as the legacy owner.
         */
        TRANSITION,

        /**
         * Only authenticated callers may act.
         */
        STRICT;

        public static Mode from(String raw) {
            if (raw == null || raw.isBlank()) {
                return OPEN;
            }
            return Mode.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /** True when this posture admits callers without credentials. */
    public boolean allowsAnonymous() {
        return mode != Mode.STRICT;
    }

    /**
     * The resource identifier of one of this server's endpoints.
     *
     * @param path the request path, empty for the configured resource itself
     */
    public String resourceFor(String path) {
        return trimEnd(resource) + normalise(path);
    }

    /** Address of the protected-resource metadata document for a request path. */
    public String protectedResourceMetadataUrl(String path) {
        return trimEnd(resource) + "/.well-known/oauth-protected-resource"
                + normalise(path);
    }

    /** Address of the authorization server's metadata document. */
    public String authorizationServerMetadataUrl() {
        return trimEnd(issuer) + "/.well-known/oauth-authorization-server";
    }

    /** The origin a configured resource identifier points at. */
    public String resourceOrigin() {
        return originOf(resource);
    }

    /**
     * The origin of an absolute URL — scheme, host and port, no path.
     * A value without a scheme is returned without its trailing slash.
     */
    public static String originOf(String url) {
        if (url == null) {
            return "";
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return trimEnd(url);
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return pathStart < 0 ? url : url.substring(0, pathStart);
    }

    private static String normalise(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return "";
        }
        String withSlash = path.startsWith("/") ? path : "/" + path;
        return trimEnd(withSlash);
    }

    private static String trimEnd(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
