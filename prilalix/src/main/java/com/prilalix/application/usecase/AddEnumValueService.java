/*
 * Adds a coded, labelled value to one enum in the draft schema of an application the caller owns.
 * ApplicationAccess checks ownership and loads the draft, and the enum is then looked up in that
 * draft. The new value gets a generated id and a position, either the command's or the enum's next
 * one. The draft is saved with the enum replaced, which also touches the application.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.prilalix.application.command.AddEnumValueCommand;
import com.prilalix.application.port.in.AddEnumValueUseCase;
import com.prilalix.application.result.EnumValueResult;

/** Adds a value to an enum of the draft. */
public class AddEnumValueService implements AddEnumValueUseCase {

  private final ApplicationAccess access;

  public AddEnumValueService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public EnumValueResult addEnumValue(AddEnumValueCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());
    EnumDefinition enumDefinition = draft.requireEnum(command.enumId());

    // Without an explicit position the value is appended after the existing ones.
    int position =
        command.position() != null ? command.position() : enumDefinition.nextPosition();
    EnumValue value =
        EnumValue.create(
            EnumValueId.generate(), command.code(), command.label(), position);

    // The enum returned by addValue is what goes into the draft. The enumDefinition variable still
    // holds the pre-change enum and is only used afterwards for its id.
    access.saveDraft(application, draft.replaceEnum(enumDefinition.addValue(value)));

    // The result reports the value built here, not one read back from storage.
    return new EnumValueResult(application.id(), enumDefinition.id(), value);
  }
}
