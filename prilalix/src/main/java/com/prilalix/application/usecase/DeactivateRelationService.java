/*
 * Deactivates one relation of an owned draft by replacing it with its deactivated form and saving
 * the draft through ApplicationAccess.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateRelationCommand;
import com.prilalix.application.port.in.DeactivateRelationUseCase;
import com.prilalix.application.result.RelationResult;

/** Deactivates a relation. */
public class DeactivateRelationService implements DeactivateRelationUseCase {

  private final ApplicationAccess access;

  public DeactivateRelationService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public RelationResult deactivateRelation(DeactivateRelationCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    // The relation stays in the draft. requireRelation fails on an unknown id before anything is
    // saved.
    RelationDefinition relation = draft.requireRelation(command.relationId()).deactivate();
    access.saveDraft(application, draft.replaceRelation(relation));

    return new RelationResult(application.id(), relation);
  }
}
