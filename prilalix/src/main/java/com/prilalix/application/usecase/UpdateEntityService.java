/*
 * Applies a partial update to one entity of an Application's Draft and saves the resulting Draft.
 * Each attribute changes only when the command carries a non-null value for it, and null keeps the
 * current value.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.UpdateEntityCommand;
import com.prilalix.application.port.in.UpdateEntityUseCase;
import com.prilalix.application.result.EntityResult;

/** Updates an entity in the Draft and returns the updated entity. */
public class UpdateEntityService implements UpdateEntityUseCase {

    private final ApplicationAccess access;

    public UpdateEntityService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public EntityResult updateEntity(UpdateEntityCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        // The entity is taken from the Draft, so edits build on the editable definition, not the
        // Published one.
        EntityDefinition entity = draft.requireEntity(command.entityId());

        if (command.name() != null) {
            entity = entity.rename(command.name());
        }
        if (command.description() != null) {
            entity = entity.describedAs(command.description());
        }
        if (command.crudEnabled() != null) {
            entity = entity.withCrudEnabled(command.crudEnabled());
        }
        if (command.active() != null) {
            // active is a tri-state Boolean: true activates, false deactivates and null leaves the
            // state alone.
            entity = command.active() ? entity.activate() : entity.deactivate();
        }

        // The instance passed to replaceEntity is the same one returned in the result, so the
        // response matches what was saved.
        access.saveDraft(application, draft.replaceEntity(entity));
        return new EntityResult(application.id(), entity);
    }
}
