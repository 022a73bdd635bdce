/*
 * Deactivates an enum of an owned draft, and refuses to do so while fields still reference it. The
 * enum is looked up, and then the draft is asked for the fields that use it. Only when that list
 * is empty does the deactivated enum replace the old one and get saved.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateEnumCommand;
import com.prilalix.application.port.in.DeactivateEnumUseCase;
import com.prilalix.application.result.EnumResult;

import java.util.List;
import java.util.Map;

/** Deactivates an enum that is no longer used by any active field of the application. */
public class DeactivateEnumService implements DeactivateEnumUseCase {

  private final ApplicationAccess access;

  public DeactivateEnumService(ApplicationAccess access) {
    this.access = access;
  }

  @Override
  public EnumResult deactivateEnum(DeactivateEnumCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    EnumDefinition enumDefinition = draft.requireEnum(command.enumId());

    // This check reads only the draft's field definitions. Stored records are not consulted here,
    // unlike the check made when an enum value is withdrawn.
    List<FieldDefinition> users = draft.fieldsUsingEnum(enumDefinition.id());
    // The ENUM_IN_USE error puts the count in its message and every referencing field id in its
    // details. For example, two fields give "2 active field(s)" and a two-element fieldIds list.
    if (!users.isEmpty()) {
      throw new DomainException(
          ErrorCode.ENUM_IN_USE,
          "the enum "
              + enumDefinition.name()
              + " is still referenced by "
              + users.size()
              + " active field(s); deactivate those fields first",
          Map.of("fieldIds", users.stream().map(field -> field.id().value()).toList()));
    }

    // The throw comes before this point, so a refused deactivation saves nothing.
    EnumDefinition deactivated = enumDefinition.deactivate();
    access.saveDraft(application, draft.replaceEnum(deactivated));

    return new EnumResult(application.id(), deactivated);
  }
}
