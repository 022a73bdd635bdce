/*
 * Deactivates one entity of an owned draft together with every still-active relation that points
 * to it or starts from it. All of these changes are built up on one draft value and saved in a
 * single saveDraft call.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateEntityCommand;
import com.prilalix.application.port.in.DeactivateEntityUseCase;
import com.prilalix.application.result.EntityResult;

/**
 * Deactivates an entity together with every active relation attached to it. Relations that are
 * already inactive are left untouched.
 */
public class DeactivateEntityService implements DeactivateEntityUseCase {

  private final ApplicationAccess access;

  public DeactivateEntityService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public EntityResult deactivateEntity(DeactivateEntityCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    EntityDefinition entity = draft.requireEntity(command.entityId()).deactivate();

    // Each step below reassigns updated, so every replaceRelation builds on the previous change
    // instead of on the original draft.
    SchemaDefinition updated = draft.replaceEntity(entity);
    // The relation lists are read from updated. If a relation turns up in both lists, the first
    // loop deactivates it and the second skips it, because it is by then inactive.
    for (RelationDefinition relation : updated.relationsTargeting(entity.id())) {
      if (relation.active()) {
        updated = updated.replaceRelation(relation.deactivate());
      }
    }
    for (RelationDefinition relation : updated.relationsOf(entity.id())) {
      if (relation.active()) {
        updated = updated.replaceRelation(relation.deactivate());
      }
    }

    access.saveDraft(application, updated);

    // The result holds the deactivated entity only. The relations that were changed alongside it
    // are not reported.
    return new EntityResult(application.id(), entity);
  }
}
