/*
 * Applies a partial update to one relation of an Application's Draft, changing name, type,
 * required flag and active state only where the command sends a non-null value, then saves the
 * Draft with the relation replaced.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.UpdateRelationCommand;
import com.prilalix.application.port.in.UpdateRelationUseCase;
import com.prilalix.application.result.RelationResult;

/** Updates a relation in the Draft and returns the updated relation. */
public class UpdateRelationService implements UpdateRelationUseCase {

    private final ApplicationAccess access;

    public UpdateRelationService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public RelationResult updateRelation(UpdateRelationCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        RelationDefinition relation = draft.requireRelation(command.relationId());

        if (command.name() != null) {
            relation = relation.rename(command.name());
        }
        if (command.type() != null) {
            relation = relation.withType(command.type());
        }
        // required is a Boolean object, so null keeps the current setting while false explicitly
        // makes the relation optional.
        if (command.required() != null) {
            relation = relation.withRequired(command.required());
        }
        if (command.active() != null) {
            relation = command.active() ? relation.activate() : relation.deactivate();
        }

        // The relation instance saved through replaceRelation is also the one returned in the
        // result.
        access.saveDraft(application, draft.replaceRelation(relation));
        return new RelationResult(application.id(), relation);
    }
}
