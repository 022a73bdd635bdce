/*
 * Inbound port taking an UpdateEntityCommand and returning the entity's result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.UpdateEntityCommand;
import com.prilalix.application.result.EntityResult;

public interface UpdateEntityUseCase {
    EntityResult updateEntity(UpdateEntityCommand command);
}
