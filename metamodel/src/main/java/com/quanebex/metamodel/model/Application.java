package com.quanebex.metamodel.model;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.ApplicationState;
import com.quanebex.metamodel.valueobject.OwnerId;
import com.quanebex.metamodel.valueobject.SchemaRevision;

import java.time.Instant;

/**
 * Aggregate root: a Metadata Application — the unit a user manipulates and publishes.
 *
 * <p>Ownership: every application belongs to exactly one {@link OwnerId}.
 *
 * <p>Lifecycle: starts {@code DRAFT}; {@link #published(Instant)} moves
 * it to {@code PUBLISHED} and bumps the schema revision.
 */
public record Application(
        ApplicationId id,
        OwnerId ownerId,
        String name,
        String description,
        ApplicationState state,
        SchemaRevision schemaRevision,
        Instant createdAt,
        Instant updatedAt,
        Instant publishedAt) {

    /**
     * Every copy runs through here, so each wither re-trims and re-checks the name and collapses a
     * blank description to null.
     */
    public Application {
        name = Names.requireTitle(name, "application name");
        description = Names.description(description);
    }

    /** Creates a fresh {@code DRAFT} application owned by {@code ownerId}. */
    public static Application create(
            ApplicationId id, OwnerId ownerId, String name, String description, Instant now) {
        // publishedAt stays null until the first publication.
        return new Application(id, ownerId, name, description, ApplicationState.DRAFT,
                SchemaRevision.INITIAL, now, now, null);
    }

    /** @return {@code true} if the supplied actor owns this application. */
    public boolean isOwnedBy(OwnerId candidate) {
        return ownerId.equals(candidate);
    }

    /**
     * Changes only updatedAt; state, revision and publishedAt are carried over.
     */
    public Application touched(Instant now) {
        return new Application(id, ownerId, name, description, state, schemaRevision, createdAt, now,
                publishedAt);
    }

    public Application rename(String newName, Instant now) {
        return new Application(id, ownerId, newName, description, state, schemaRevision, createdAt, now,
                publishedAt);
    }

    public Application describedAs(String newDescription, Instant now) {
        return new Application(id, ownerId, name, newDescription, state, schemaRevision, createdAt, now,
                publishedAt);
    }

    /**
     * updatedAt and publishedAt get the same instant. Every call advances the revision, whatever
     * the current state.
     */
    public Application published(Instant now) {
        return new Application(id, ownerId, name, description, ApplicationState.PUBLISHED,
                schemaRevision.next(), createdAt, now, now);
    }
}
