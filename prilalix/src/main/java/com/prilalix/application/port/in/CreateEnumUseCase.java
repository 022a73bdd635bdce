/*
 * Inbound port taking a CreateEnumCommand and returning an EnumResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateEnumCommand;
import com.prilalix.application.result.EnumResult;

public interface CreateEnumUseCase {
    EnumResult createEnum(CreateEnumCommand command);
}
