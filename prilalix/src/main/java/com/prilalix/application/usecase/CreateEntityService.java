/*
 * Adds an entity with a generated id to the draft schema of an application the caller owns. It
 * then saves the updated draft through ApplicationAccess, which also touches the application.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.prilalix.application.command.CreateEntityCommand;
import com.prilalix.application.port.in.CreateEntityUseCase;
import com.prilalix.application.result.EntityResult;

/** Creates an entity in the draft. */
public class CreateEntityService implements CreateEntityUseCase {

  private final ApplicationAccess access;

  public CreateEntityService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public EntityResult createEntity(CreateEntityCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    // The name, description and CRUD flag pass straight from the command. This service validates
    // none of them itself.
    EntityDefinition entity =
        EntityDefinition.create(
            EntityId.generate(), command.name(), command.description(), command.crudEnabled());

    access.saveDraft(application, draft.addEntity(entity));

    // The result carries the entity built here, not one reloaded from storage.
    return new EntityResult(application.id(), entity);
  }
}
