/*
 * Inbound port taking a DeactivateEntityCommand and returning the entity's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DeactivateEntityCommand;
import com.prilalix.application.result.EntityResult;

public interface DeactivateEntityUseCase {
    EntityResult deactivateEntity(DeactivateEntityCommand command);
}
