/*
 * Inbound port taking a DeactivateEnumCommand and returning the enum's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateEnumCommand;
import com.prilalix.application.result.EnumResult;

public interface DeactivateEnumUseCase {
    EnumResult deactivateEnum(DeactivateEnumCommand command);
}
