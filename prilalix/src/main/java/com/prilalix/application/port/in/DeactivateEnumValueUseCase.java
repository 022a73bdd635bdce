/*
 * Inbound port taking a DeactivateEnumValueCommand and returning the affected enum value's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateEnumValueCommand;
import com.prilalix.application.result.EnumValueResult;

public interface DeactivateEnumValueUseCase {
    EnumValueResult deactivateEnumValue(DeactivateEnumValueCommand command);
}
