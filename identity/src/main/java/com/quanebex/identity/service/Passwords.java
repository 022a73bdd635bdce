/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 under a fresh random salt, and checks a candidate by
 * deriving again with the salt and iteration count read back from the stored text. Because matches
 * takes the count from the stored value, ITERATIONS can change for new hashes while older hashes
 * still verify.
 */
package com.quanebex.identity.service;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing with salted PBKDF2-HMAC-SHA256, stored as
 * {@code pbkdf2-sha256$iterations$salt$hash}.
 */
public final class Passwords {

    private static final String SCHEME = "pbkdf2-sha256";
    /**
     * Applied only when hashing; matches uses the count written into each stored value.
     */
    private static final int ITERATIONS = 310_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Passwords() {
    }

    public static String hash(char[] password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return SCHEME + "$" + ITERATIONS + "$" + base64.encodeToString(salt) + "$"
                + base64.encodeToString(derive(password, salt, ITERATIONS));
    }

    /** Whether the password gives the stored hash; false for a stored value of another form. */
    public static boolean matches(char[] password, String stored) {
        // The "$" is escaped because split takes a regex; a well-formed value gives four parts:
        // scheme, iterations, salt and hash.
        String[] parts = stored == null ? new String[0] : stored.split("\\$");
        if (parts.length != 4 || !SCHEME.equals(parts[0])) {
            return false;
        }
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] expected = base64.decode(parts[3]);
        // MessageDigest.isEqual compares the stored and derived bytes in constant time.
        return MessageDigest.isEqual(expected,
                derive(password, base64.decode(parts[2]), Integer.parseInt(parts[1])));
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        } finally {
            // Clears the spec's own copy of the password whether derivation succeeds or throws;
            // the caller's array is left as it was.
            spec.clearPassword();
        }
    }
}
