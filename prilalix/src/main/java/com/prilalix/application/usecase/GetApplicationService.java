/*
 * Loads an Application through ApplicationAccess, reads its Draft and its Published definition,
 * and packs a structure summary and a change flag into an ApplicationResult without writing
 * anything.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.GetApplicationQuery;
import com.prilalix.application.port.in.GetApplicationUseCase;
import com.prilalix.application.result.ApplicationResult;

/** Returns an Application with a structure summary and whether the Draft has diverged. */
public class GetApplicationService implements GetApplicationUseCase {

    private final ApplicationAccess access;

    public GetApplicationService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public ApplicationResult getApplication(GetApplicationQuery query) {
        Application application = access.require(query.ownerId(), query.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());

        // The counts include only active entities, enums and relations, but the change flag
        // compares the complete lists, inactive elements included. With no Published definition
        // yet, the flag is true whenever the Draft is non-empty.
        return new ApplicationResult(
                application,
                draft.activeEntities().size(),
                draft.activeEnums().size(),
                (int) draft.relations().stream().filter(RelationDefinition::active).count(),
                DraftComparison.hasChanges(draft, access.schemas().loadPublished(application.id())));
    }
}
