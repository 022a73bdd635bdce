package com.quanebex.metamodel.valueobject;

import java.security.SecureRandom;

/**
 * Generator for the prefixed identifiers of the domain.
 *
 * <p>Every identifier has the form {@code <prefix>_<random body>}, so that:
 *
 * <ul>
 *   <li>they are <strong>collision-resistant</strong> — 80 bits of secure
 *       randomness per identifier;</li>
 *   <li>they are <strong>self-describing</strong> — the prefix names the kind of
 *       object an identifier refers to.</li>
 * </ul>
 */
public final class Ids {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The alphabet has 32 symbols, so a 5-bit index always lands in range.
     */
    private static final char[] ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz".toCharArray();
    /**
     * 16 characters at 5 bits each gives the 80 bits.
     */
    private static final int DEFAULT_LENGTH = 16; // 80 bits of entropy

    private Ids() {}

    /**
     * Generates a new random identifier carrying {@code prefix}.
     *
     * @param prefix the lower-case kind tag, e.g. {@code "enumval"},
     *     {@code "enum"}, {@code "app"}
     * @return {@code prefix_<16-char base32 body>}
     */
    public static String generate(String prefix) {
        // The builder is sized exactly. A null prefix throws NullPointerException here.
        StringBuilder sb = new StringBuilder(prefix.length() + 1 + DEFAULT_LENGTH);
        sb.append(prefix).append('_');
        byte[] bytes = new byte[DEFAULT_LENGTH];
        RANDOM.nextBytes(bytes);
        for (byte b : bytes) {
            // Masking to the low 5 bits makes negative bytes non-negative. Since 256 is a multiple
            // of 32, every symbol is equally likely.
            sb.append(ALPHABET[b & 0x1f]);
        }
        return sb.toString();
    }

    static String require(String value, String what) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(what + " must not be blank");
        }
        return value.trim();
    }
}
