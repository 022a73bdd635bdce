/*
 * Adds an enum with a generated id to an owned application's draft. It saves the draft through
 * ApplicationAccess, which also touches the application.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EnumId;
import com.prilalix.application.command.CreateEnumCommand;
import com.prilalix.application.port.in.CreateEnumUseCase;
import com.prilalix.application.result.EnumResult;

/** Creates an enum in the draft. */
public class CreateEnumService implements CreateEnumUseCase {

  private final ApplicationAccess access;

  public CreateEnumService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public EnumResult createEnum(CreateEnumCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    // The new enum starts with no values. Values are added afterwards, one per call, by
    // AddEnumValueService.
    EnumDefinition enumDefinition =
        EnumDefinition.create(EnumId.generate(), command.name(), command.description());

    access.saveDraft(application, draft.addEnum(enumDefinition));

    // The result returns the enum as built, not one reread from storage.
    return new EnumResult(application.id(), enumDefinition);
  }
}
