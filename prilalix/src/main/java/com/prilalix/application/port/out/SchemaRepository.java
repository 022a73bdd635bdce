package com.prilalix.application.port.out;

import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;

import java.util.Optional;

/**
 * Loads and persists the two structural shapes of an application.
 */
public interface SchemaRepository {

    /** The current draft. */
    SchemaDefinition loadDraft(ApplicationId applicationId);

    /** The published snapshot, or empty if this application was never published. */
    Optional<SchemaDefinition> loadPublished(ApplicationId applicationId);

    void saveDraft(SchemaDefinition draft);

    /**
     * Stores the given schema as the published snapshot that loadPublished later returns for this
     * application.
     */
    void publish(ApplicationId applicationId, SchemaDefinition published);
}
