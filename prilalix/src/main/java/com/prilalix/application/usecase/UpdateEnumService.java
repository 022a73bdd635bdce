/*
 * Applies a partial update to one enum of an Application's Draft, changing name, description and
 * active state only where the command sends a non-null value, then saves the Draft with the enum
 * replaced.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.UpdateEnumCommand;
import com.prilalix.application.port.in.UpdateEnumUseCase;
import com.prilalix.application.result.EnumResult;

/** Updates an enum in the Draft and returns the updated enum. */
public class UpdateEnumService implements UpdateEnumUseCase {

    private final ApplicationAccess access;

    public UpdateEnumService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public EnumResult updateEnum(UpdateEnumCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        // The enum is resolved against the Draft. Its values are not touched here;
        // UpdateEnumValueService edits them.
        EnumDefinition enumDefinition = draft.requireEnum(command.enumId());

        if (command.name() != null) {
            enumDefinition = enumDefinition.rename(command.name());
        }
        if (command.description() != null) {
            enumDefinition = enumDefinition.describedAs(command.description());
        }
        if (command.active() != null) {
            enumDefinition = command.active() ? enumDefinition.activate() : enumDefinition.deactivate();
        }

        // replaceEnum builds the new Draft, saveDraft stores it for this Application, and the
        // edited enum instance is returned.
        access.saveDraft(application, draft.replaceEnum(enumDefinition));
        return new EnumResult(application.id(), enumDefinition);
    }
}
