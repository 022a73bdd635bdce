/*
 * Inbound port taking a CreateFieldCommand and returning a FieldResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateFieldCommand;
import com.prilalix.application.result.FieldResult;

public interface CreateFieldUseCase {
    FieldResult createField(CreateFieldCommand command);
}
