/*
 * Inbound port taking an UpdateEnumCommand and returning an EnumResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateEnumCommand;
import com.prilalix.application.result.EnumResult;

public interface UpdateEnumUseCase {
    EnumResult updateEnum(UpdateEnumCommand command);
}
