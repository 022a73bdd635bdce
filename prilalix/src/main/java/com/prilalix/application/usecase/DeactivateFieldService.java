/*
 * Deactivates one field of an owned draft and saves it. The field's entity is either given by the
 * command or found by scanning the draft. The deactivated field replaces the old one inside that
 * entity, and the updated entity replaces the old one in the draft.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateFieldCommand;
import com.prilalix.application.port.in.DeactivateFieldUseCase;
import com.prilalix.application.result.FieldResult;

/**
 * Deactivates a field.
 *
 * <p>The containing entity may be given. Without it, the entity is found by searching all
 * entities of the draft.
 */
public class DeactivateFieldService implements DeactivateFieldUseCase {

  private final ApplicationAccess access;

  public DeactivateFieldService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public FieldResult deactivateField(DeactivateFieldCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    // An explicit entity id takes precedence, and the field is then looked up only in that entity,
    // so requireField fails if the field belongs elsewhere. Without an entity id,
    // findEntityOfField scans the draft, and a miss becomes FIELD_NOT_FOUND.
    EntityDefinition entity =
        command.entityId() != null
            ? draft.requireEntity(command.entityId())
            : draft.findEntityOfField(command.fieldId())
                .orElseThrow(
                    () ->
                        DomainException.notFound(
                            ErrorCode.FIELD_NOT_FOUND, "Field", command.fieldId().value()));

    FieldDefinition field = entity.requireField(command.fieldId()).deactivate();
    access.saveDraft(application, draft.replaceEntity(entity.replaceField(field)));

    // The returned field is the deactivated one, reported under its entity's id.
    return new FieldResult(application.id(), entity.id(), field);
  }
}
