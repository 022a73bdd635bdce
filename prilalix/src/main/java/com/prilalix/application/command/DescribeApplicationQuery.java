/*
 * Asks for an application's description at a schema stage, optionally including inactive elements.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.OwnerId;

public record DescribeApplicationQuery(
        OwnerId ownerId,
        ApplicationId applicationId,
        SchemaStage stage,
        boolean includeInactive) {

    public DescribeApplicationQuery {
        // A null stage falls back to DRAFT.
        stage = stage == null ? SchemaStage.DRAFT : stage;
    }
}
