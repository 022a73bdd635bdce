/*
 * Inbound port taking an AddEnumValueCommand and returning the resulting enum value.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.AddEnumValueCommand;
import com.prilalix.application.result.EnumValueResult;

public interface AddEnumValueUseCase {
    EnumValueResult addEnumValue(AddEnumValueCommand command);
}
