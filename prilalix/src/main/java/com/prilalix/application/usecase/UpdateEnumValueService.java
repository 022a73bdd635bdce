/*
 * Edits one value inside an enum of an Application's Draft. The value is found through its enum
 * and changed only in the attributes the command sends as non-null. It is then written back in two
 * steps: first into its enum, then the enum into the Draft.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.UpdateEnumValueCommand;
import com.prilalix.application.port.in.UpdateEnumValueUseCase;
import com.prilalix.application.result.EnumValueResult;

/** Updates an enum value in the Draft and returns the updated value. */
public class UpdateEnumValueService implements UpdateEnumValueUseCase {

    private final ApplicationAccess access;

    public UpdateEnumValueService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public EnumValueResult updateEnumValue(UpdateEnumValueCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        EnumDefinition enumDefinition = draft.requireEnum(command.enumId());
        // The value is looked up within the enum resolved above, not across the whole Draft.
        EnumValue value = enumDefinition.requireValue(command.enumValueId());

        if (command.code() != null) {
            value = value.withCode(command.code());
        }
        if (command.label() != null) {
            value = value.withLabel(command.label());
        }
        if (command.position() != null) {
            value = value.withPosition(command.position());
        }
        if (command.active() != null) {
            value = command.active() ? value.activate() : value.deactivate();
        }

        // Both replacements are needed, because replacing the value only yields a new enum that
        // must itself be swapped into the Draft. The result's enum id comes from the definition
        // read before replaceValue.
        access.saveDraft(application, draft.replaceEnum(enumDefinition.replaceValue(value)));
        return new EnumValueResult(application.id(), enumDefinition.id(), value);
    }
}
