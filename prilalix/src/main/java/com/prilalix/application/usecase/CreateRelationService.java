/*
 * Adds a relation between two existing, distinct entities of an owned application's draft. Both
 * ends are looked up in the draft and then compared. Only after that is a relation with a
 * generated id built from the command and stored through addRelation and
 * ApplicationAccess.saveDraft.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.RelationId;
import com.prilalix.application.command.CreateRelationCommand;
import com.prilalix.application.port.in.CreateRelationUseCase;
import com.prilalix.application.result.RelationResult;

/**
 * Creates a relation in the draft. The MVP does not support a relation from an entity to itself.
 */
public class CreateRelationService implements CreateRelationUseCase {

  private final ApplicationAccess access;

  public CreateRelationService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public RelationResult createRelation(CreateRelationCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());
    // Both lookups run before the self-relation check. An unknown entity id is therefore reported
    // first, even when source and target are equal.
    draft.requireEntity(command.sourceEntityId());
    draft.requireEntity(command.targetEntityId());

    if (command.sourceEntityId().equals(command.targetEntityId())) {
      throw new DomainException(
          ErrorCode.INVALID_RELATION,
          "the MVP does not support relations from an entity to itself");
    }

    // The relation type and required flag come straight from the command. This service checks
    // neither.
    RelationDefinition relation =
        RelationDefinition.create(
            RelationId.generate(),
            command.name(),
            command.sourceEntityId(),
            command.targetEntityId(),
            command.type(),
            command.required());

    // A rejected command never reaches this save.
    access.saveDraft(application, draft.addRelation(relation));

    return new RelationResult(application.id(), relation);
  }
}
