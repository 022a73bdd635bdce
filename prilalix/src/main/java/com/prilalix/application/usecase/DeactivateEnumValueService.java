/*
 * Withdraws one value of an enum in an owned draft, but only when RecordInspector counts no stored
 * records that use that value's id. With zero usages, the value is deactivated and placed back
 * into its enum, and that enum is placed back into the draft before the save. With any usage, the
 * service throws before saving.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DeactivateEnumValueCommand;
import com.prilalix.application.port.in.DeactivateEnumValueUseCase;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.application.result.EnumValueResult;

import java.util.Map;

/**
 * Withdraws an enum value, unless stored records still use it (ENUM_VALUE_IN_USE).
 */
public class DeactivateEnumValueService implements DeactivateEnumValueUseCase {

  private final ApplicationAccess access;
  private final RecordInspector records;

  public DeactivateEnumValueService(ApplicationAccess access, RecordInspector records) {
    this.access = access;
    this.records = records;
  }

  @Override
  public EnumValueResult deactivateEnumValue(DeactivateEnumValueCommand command) {
    Application application = access.require(command.ownerId(), command.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());

    EnumDefinition enumDefinition = draft.requireEnum(command.enumId());
    // The value must belong to the enum that was found, so a valid value id passed with the wrong
    // enum id fails here.
    EnumValue value = enumDefinition.requireValue(command.enumValueId());

    long usages = records.countEnumValueUsages(value.id());
    // Any positive count blocks the withdrawal. For example, 3 records give "is used by 3
    // record(s)" in the message and recordsUsingValue 3 in the details.
    if (usages > 0) {
      throw new DomainException(
          ErrorCode.ENUM_VALUE_IN_USE,
          "the value "
              + value.code()
              + " is used by "
              + usages
              + " record(s) and cannot be withdrawn",
          Map.of(
              "enumValueId", value.id().value(),
              "recordsUsingValue", usages));
    }

    EnumValue deactivated = value.deactivate();
    // There are two levels of replacement here: the value inside its enum, then the enum inside
    // the draft.
    access.saveDraft(application, draft.replaceEnum(enumDefinition.replaceValue(deactivated)));

    // The result reports the deactivated value under the id of the enum it belongs to.
    return new EnumValueResult(application.id(), enumDefinition.id(), deactivated);
  }
}
