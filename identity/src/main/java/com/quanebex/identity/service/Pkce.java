package com.quanebex.identity.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/** Proof Key for Code Exchange (RFC 7636), method S256 only. */
public final class Pkce {

    private Pkce() {
    }

    /**
     * True when {@code BASE64URL(SHA256(verifier))} equals the challenge and the method is S256.
     */
    public static boolean verify(String verifier, String challenge, String method) {
        if (verifier == null || verifier.isBlank() || challenge == null || !"S256".equals(method)) {
            return false;
        }
        String computed = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Secrets.sha256(verifier.getBytes(StandardCharsets.US_ASCII)));
        return MessageDigest.isEqual(computed.getBytes(StandardCharsets.US_ASCII),
                challenge.getBytes(StandardCharsets.US_ASCII));
    }
}
