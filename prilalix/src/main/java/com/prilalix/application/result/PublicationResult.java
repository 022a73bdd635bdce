/*
 * Reports a publication: whether it happened, the schema revision before and after, the time, and
 * counts of the published structure by kind, including how many entities have CRUD enabled.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.valueobject.ApplicationId;

import java.time.Instant;

public record PublicationResult(
        boolean published,
        ApplicationId applicationId,
        int previousSchemaRevision,
        int schemaRevision,
        Instant publishedAt,
        PublishedStructureSummary summary) {

    public record PublishedStructureSummary(
            int entities,
            int fields,
            int enums,
            int enumValues,
            int relations,
            int crudEnabledEntities) {
    }
}
