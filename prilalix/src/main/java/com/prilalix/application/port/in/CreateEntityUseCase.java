/*
 * Inbound port taking a CreateEntityCommand and returning the created entity's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateEntityCommand;
import com.prilalix.application.result.EntityResult;

public interface CreateEntityUseCase {
    EntityResult createEntity(CreateEntityCommand command);
}
