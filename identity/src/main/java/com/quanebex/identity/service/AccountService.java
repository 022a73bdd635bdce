package com.quanebex.identity.service;

import com.quanebex.identity.model.ApiKey;
import com.quanebex.identity.model.User;
import com.quanebex.identity.model.UserId;
import com.quanebex.identity.port.IdentityStore;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The accounts themselves: signup, login verification and API keys.
 */
public class AccountService {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static final int MIN_PASSWORD_LENGTH = 8;

    private final IdentityStore store;
    private final Clock clock;

    public AccountService(IdentityStore store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    /**
     * Creates an account.
     *
     * @throws DomainException {@code INVALID_ARGUMENT} when the e-mail is
     *     malformed, the password is too short or the e-mail is taken
     */
    public User signUp(String email, String displayName, char[] password) {
        String normalised = User.normaliseEmail(email);

        if (!EMAIL.matcher(normalised).matches()) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT, "informe um e-mail válido");
        }
        if (password == null || password.length < MIN_PASSWORD_LENGTH) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT,
                    "a senha precisa de pelo menos " + MIN_PASSWORD_LENGTH + " caracteres");
        }
        if (store.findUserByEmail(normalised).isPresent()) {
            throw new DomainException(ErrorCode.INVALID_ARGUMENT, "já existe uma conta com esse e-mail");
        }

        User user = new User(UserId.generate(), normalised, displayName,
                Passwords.hash(password), clock.instant());
        return store.saveUser(user);
    }

    /** Verifies a login; empty on any mismatch, without hinting which part was wrong. */
    public Optional<User> authenticate(String email, char[] password) {
        if (email == null || password == null) {
            return Optional.empty();
        }
        return store.findUserByEmail(User.normaliseEmail(email))
                .filter(user -> Passwords.matches(password, user.passwordHash()));
    }

    public Optional<User> find(UserId id) {
        return store.findUserById(id);
    }

    public long countUsers() {
        return store.countUsers();
    }

    /** Issues an API key. The returned {@link NewApiKey} is the only place the plain secret is handed out. */
    public NewApiKey createApiKey(UserId userId, String label) {
        String secret = Secrets.generateApiKey();
        ApiKey key = ApiKey.create(
                userId,
                label == null || label.isBlank() ? "sem nome" : label.trim(),
                Secrets.hash(secret),
                Secrets.prefixOf(secret),
                clock.instant());
        store.saveApiKey(key);
        return new NewApiKey(key, secret);
    }

    public List<ApiKey> apiKeysOf(UserId userId) {
        return store.findApiKeysOfUser(userId);
    }

    /** Revokes one of the user's keys; a key belonging to someone else is invisible. */
    public void revokeApiKey(UserId userId, String keyId) {
        ApiKey key = store.findApiKey(keyId)
                .filter(candidate -> candidate.userId().equals(userId))
                .orElseThrow(() -> new DomainException(ErrorCode.INVALID_ARGUMENT,
                        "chave não encontrada", Map.of("keyId", keyId)));
        if (key.isActive()) {
            store.saveApiKey(key.revoked(clock.instant()));
        }
    }

    /** A freshly issued key: metadata plus the one-time secret. */
    public record NewApiKey(ApiKey key, String secret) {}
}
