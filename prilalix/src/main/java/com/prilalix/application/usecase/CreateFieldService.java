/*
 * Adds a field to one entity of an owned application's draft. The entity must exist in the draft.
 * For a field of type ENUM, the enum id must be present and must name an enum in the same draft,
 * and this is checked before the field is built. The field is then built from the command's type,
 * flags, bounds and enum id. It is added to the entity, and the updated entity replaces the old
 * one in the draft before the save.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.prilalix.application.command.CreateFieldCommand;
import com.prilalix.application.port.in.CreateFieldUseCase;
import com.prilalix.application.result.FieldResult;

import java.util.Map;

/**
 * Creates a field in an entity of the draft. A field of type {@code ENUM} must reference an enum
 * of the same application.
 */
public class CreateFieldService implements CreateFieldUseCase {

  private final ApplicationAccess access;

  public CreateFieldService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public FieldResult createField(CreateFieldCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());
    EntityDefinition entity = draft.requireEntity(command.entityId());

    // Only ENUM fields are checked here. For any other type, command.enumId() is still passed to
    // FieldDefinition.create without a check in this service.
    if (command.type() == FieldType.ENUM) {
      requireExistingEnum(draft, command);
    }

    // Length and numeric bounds pass through as given. This service does not compare min with max,
    // or minLength with maxLength.
    FieldDefinition field =
        FieldDefinition.create(
            FieldId.generate(),
            command.name(),
            command.description(),
            command.type(),
            command.required(),
            command.unique(),
            command.minLength(),
            command.maxLength(),
            command.min(),
            command.max(),
            command.enumId());

    // addField returns the updated entity that replaceEntity stores. The result below still
    // reports the id of the entity loaded above.
    access.saveDraft(application, draft.replaceEntity(entity.addField(field)));

    return new FieldResult(application.id(), entity.id(), field);
  }

  /** An ENUM field must point at an enum that exists in this application. */
  private void requireExistingEnum(SchemaDefinition draft, CreateFieldCommand command) {
    // A missing enum id fails with INVALID_VALIDATION_RULE, while an unknown one fails with
    // ENUM_NOT_FOUND, so the two cases carry different error codes.
    if (command.enumId() == null) {
      throw new DomainException(
          ErrorCode.INVALID_VALIDATION_RULE, "a field of type ENUM requires an enumId");
    }
    // Only this application's draft is searched, so an enum id from another application fails
    // here. This service does not check whether the enum it finds is active.
    if (draft.findEnum(command.enumId()).isEmpty()) {
      throw new DomainException(
          ErrorCode.ENUM_NOT_FOUND,
          "Enum not found in this application: " + command.enumId().value(),
          Map.of("enumId", command.enumId().value()));
    }
  }
}
