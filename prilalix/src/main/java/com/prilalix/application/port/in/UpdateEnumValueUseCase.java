/*
 * Inbound port taking an UpdateEnumValueCommand and returning the updated value's EnumValueResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateEnumValueCommand;
import com.prilalix.application.result.EnumValueResult;

public interface UpdateEnumValueUseCase {
    EnumValueResult updateEnumValue(UpdateEnumValueCommand command);
}
