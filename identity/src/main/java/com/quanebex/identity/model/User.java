package com.quanebex.identity.model;

import java.time.Instant;
import java.util.Locale;

/**
 * An account. The e-mail is kept normalised; a blank display name falls back to the e-mail.
 */
public record User(UserId id, String email, String displayName, String passwordHash, Instant createdAt) {

    public User {
        email = normaliseEmail(email);
        displayName = displayName == null || displayName.isBlank() ? email : displayName.trim();
    }

    /** The form every e-mail is stored and looked up in: trimmed and lower-cased. */
    public static String normaliseEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
