package com.quanebex.identity.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Random secrets (API keys, codes, tokens, client secrets) and the hashes they are stored under.
 */
public final class Secrets {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** How much of a secret the account page may show. */
    private static final int PREFIX_LENGTH = CredentialResolver.API_KEY_PREFIX.length() + 6;

    private Secrets() {
    }

    /** A random URL-safe secret of 256 bits. */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A new API key, recognisable by {@link CredentialResolver#API_KEY_PREFIX}. */
    public static String generateApiKey() {
        return CredentialResolver.API_KEY_PREFIX + generate();
    }

    /** The start of a secret, safe to display. */
    public static String prefixOf(String secret) {
        return secret.substring(0, Math.min(PREFIX_LENGTH, secret.length()));
    }

    /** The lookup key a secret is stored under: hex SHA-256. */
    public static String hash(String secret) {
        return HexFormat.of().formatHex(sha256(secret.getBytes(StandardCharsets.UTF_8)));
    }

    /** Constant-time comparison of two hashes; false when either is missing. */
    public static boolean matches(String hash, String expected) {
        return hash != null && expected != null && MessageDigest.isEqual(
                hash.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
